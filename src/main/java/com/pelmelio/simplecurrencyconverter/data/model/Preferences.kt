package com.pelmelio.simplecurrencyconverter.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey

// Each value type has its own table, so one key can hold a string and a long side by side.

@Entity(tableName = "string_preferences")
class StringPreference(@PrimaryKey val key: String, val value: String)

@Entity(tableName = "double_preferences")
class DoublePreference(@PrimaryKey val key: String, val value: Double)

@Entity(tableName = "long_preferences")
class LongPreference(@PrimaryKey val key: String, val value: Long)
