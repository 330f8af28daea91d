/*
 * Hilt wiring for the data layer in the singleton component. It provides one Room database and one
 * Preferences DataStore for the whole app, and hands out DAOs from that database. It also binds
 * interfaces to their implementations for settings, the family repository and demo seeding. The
 * DataStore must stay a singleton, because DataStore refuses two active instances on the same
 * file.
 */
package io.github.ixveren.jiarenxia.data.di

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStoreFile
import androidx.room.Room
import dagger.Binds
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import io.github.ixveren.jiarenxia.data.FamilyRepository
import io.github.ixveren.jiarenxia.data.RoomFamilyRepository
import io.github.ixveren.jiarenxia.data.db.AppDatabase
import io.github.ixveren.jiarenxia.data.db.FamilyDao
import io.github.ixveren.jiarenxia.data.db.FamilyTaskDao
import io.github.ixveren.jiarenxia.data.db.MedicationDao
import io.github.ixveren.jiarenxia.data.db.PersonDao
import io.github.ixveren.jiarenxia.data.db.PregnancyDao
import io.github.ixveren.jiarenxia.data.demo.DemoSeed
import io.github.ixveren.jiarenxia.data.demo.DemoSeedImpl
import io.github.ixveren.jiarenxia.data.settings.SettingsRepository
import io.github.ixveren.jiarenxia.data.settings.SettingsRepositoryImpl
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object DataModule {
    @Provides
    @Singleton
    fun database(@ApplicationContext ctx: Context): AppDatabase =
        Room.databaseBuilder(ctx, AppDatabase::class.java, "jiarenxia.db").build()

    /**
     * These DAO providers are unscoped, so each injection calls back into the one scoped database
     * instance.
     */
    @Provides
    fun familyDao(db: AppDatabase): FamilyDao = db.familyDao()

    @Provides
    fun medicationDao(db: AppDatabase): MedicationDao = db.medicationDao()

    @Provides
    fun pregnancyDao(db: AppDatabase): PregnancyDao = db.pregnancyDao()

    @Provides
    fun familyTaskDao(db: AppDatabase): FamilyTaskDao = db.familyTaskDao()

    @Provides
    fun personDao(db: AppDatabase): PersonDao = db.personDao()

    @Provides
    @Singleton
    fun preferences(@ApplicationContext ctx: Context): DataStore<Preferences> =
        PreferenceDataStoreFactory.create { ctx.preferencesDataStoreFile("settings") }
}

@Module
@InstallIn(SingletonComponent::class)
abstract class BindingsModule {
    @Binds
    abstract fun settings(impl: SettingsRepositoryImpl): SettingsRepository

    @Binds
    abstract fun family(impl: RoomFamilyRepository): FamilyRepository

    @Binds
    abstract fun demoSeed(impl: DemoSeedImpl): DemoSeed
}
