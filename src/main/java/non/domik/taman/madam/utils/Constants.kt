/*
 * Shared names: the game's package, asset file and folder names, the import URI prefix, the file
 * provider name, store links and a bundle argument key.
 */
package non.domik.taman.madam.utils

const val GAME_PACKAGE_NAME = "com.mojang.minecraftpe"

const val JSON_ASSETS_FILE_NAME = "dyichik.json"

const val MOD_ASSETS_FOLDER_NAME = "caplyii/"

const val IMG_ASSETS_FOLDER_NAME = "karoli/"

const val GAME_URI = "minecraft://?=import="

const val FILE_PROVIDER = ".fileprovider"

const val PLAY_STORE_APP_URI  = "market://details?id=$GAME_PACKAGE_NAME"

const val PLAY_STORE_WEB_URL = "https://play.google.com/store/apps/details?id=$GAME_PACKAGE_NAME"

const val ARG_KEY = "mod_arg_key"
