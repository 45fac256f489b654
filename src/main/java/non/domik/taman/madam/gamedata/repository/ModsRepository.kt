/*
 * Holds the mod list for the UI. load merges mods parsed from a bundled JSON asset with the id and
 * favorite state stored in Realm, then publishes the merged list as LiveData. favoritesData is
 * derived from that list and keeps only the favorites. updateMod saves a mod to Realm or deletes
 * it, depending on its favorite flag, then re-emits the current list so observers filter again.
 * Both methods set LiveData values directly, so they must run on the main thread.
 */
package non.domik.taman.madam.gamedata.repository

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import io.realm.Realm
import io.realm.RealmResults
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import non.domik.taman.madam.gamedata.model.Mod
import non.domik.taman.madam.utils.JSON_ASSETS_FILE_NAME
import non.domik.taman.madam.utils.log

object ModsRepository {
    /**
     * This is created when the object is first touched, so Realm.init must already have run;
     * MyDatabase.init calls it just before ModsRepository.load.
     */
    private val db: Realm = Realm.getDefaultInstance()

    private val _allData = MutableLiveData<List<Mod>>()
    val allData: LiveData<List<Mod>> = _allData
    val favoritesData: LiveData<List<Mod>> = Transformations.map(allData) { list ->
        list.filter { it.favorite }
    }

    suspend fun load(context: Context) {
        val databaseItems = loadFromDb()
        val jsonItems = loadFromFiles(context)

        //Copy id and favorite state of stored items onto the loaded items
        jsonItems.forEach { jsonItem ->
            val foundItem = databaseItems.find { it.mod == jsonItem.mod }

            foundItem?.let {
                jsonItem.id = it.id
                jsonItem.favorite = it.favorite
            }
        }

        //Send data to ViewModel
        _allData.value = jsonItems
    }

    private fun loadFromDb(): RealmResults<Mod> {
        return db.where(Mod::class.java).findAll()
    }

    private fun loadFromFiles(context: Context): List<Mod> {
        val json = context.assets
            .open(JSON_ASSETS_FILE_NAME)
            .use { it.reader().readText() }
        log(json)
        return json.toModels()
    }

    suspend fun updateMod(item: Mod) {
        //Add or delete old item
        db.beginTransaction()
        // A favorite is inserted or overwritten by primary key. A non-favorite is removed by id,
        // and nothing happens if no stored row has that id.
        if (item.favorite) {
            db.insertOrUpdate(item)
        } else {
            db.where(Mod::class.java).equalTo("id", item.id).findFirst()?.deleteFromRealm()
        }
        db.commitTransaction()

        //Notify ViewModel of changes
        _allData.value = _allData.value
    }

    private suspend fun updateLiveData(list: List<Mod>) {
        withContext(Dispatchers.Main) {
            //Notify ViewModel of changes
            _allData.value = list
        }
    }
}
