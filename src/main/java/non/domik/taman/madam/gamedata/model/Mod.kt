/*
 * Stores a mod as a Realm record that Gson can also fill from JSON and Java serialization can
 * write. Because every constructor parameter has a default, a no-argument constructor also exists.
 */
package non.domik.taman.madam.gamedata.model

import com.google.gson.annotations.SerializedName
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.io.Serializable
import java.util.UUID

open class Mod(
        @PrimaryKey var id: String = UUID.randomUUID().toString(),
        @SerializedName("bm552yt3") var title: String = "",
        @SerializedName("bm552yd4") var description: String = "",
        @SerializedName("bm552yi1") var pic: String = "",
        @SerializedName("bm552yf2") var mod: String = "",
        var favorite: Boolean = false
) : RealmObject(), Serializable {

    /**
     * Compares all six fields, so toggling favorite makes two copies with the same id unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Mod) return false

        return id == other.id
                && title == other.title
                && description == other.description
                && pic == other.pic
                && mod == other.mod
                && favorite == other.favorite
    }

    /**
     * Each step multiplies the running hash by 31 and adds the next field's hash, using the same
     * fields as equals.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + title.hashCode()
        result = 31 * result + description.hashCode()
        result = 31 * result + pic.hashCode()
        result = 31 * result + mod.hashCode()
        result = 31 * result + favorite.hashCode()
        return result
    }
}
