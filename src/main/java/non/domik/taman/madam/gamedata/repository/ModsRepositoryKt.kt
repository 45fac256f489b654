/*
 * Parses a JSON string with Gson into a list of Mod, using a TypeToken to carry the generic list
 * type.
 */
@file:JvmName("ModsRepositoryKt")

package non.domik.taman.madam.gamedata.repository

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import non.domik.taman.madam.gamedata.model.Mod

inline fun <reified T> String.toModels(): List<T> {
    val type = object : TypeToken<List<Mod>>() {}.type
    return Gson().fromJson(this, type)
}
