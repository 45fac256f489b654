package non.domik.taman.madam.gamedata.repository

import android.content.Context
import io.realm.Realm
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object MyDatabase {
    suspend fun init(context: Context) {
        // Realm.init must come before the first ModsRepository access, which opens the default
        // Realm.
        withContext(Dispatchers.Main) {
            //Initialise Realm database
            Realm.init(context)

            //Load initial data from DB and file
            ModsRepository.load(context)
        }
    }
}
