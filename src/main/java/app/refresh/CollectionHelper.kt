/*
 * Keeps photo records in four SQLite tables, PhotoContainer, PhotoList, CollectionPhoto and
 * GiveUpPhoto, through the application's database helper and Anko's insert, select and delete
 * helpers. Each public method starts a background task with doAsync and does its work inside
 * database.use, and most hand their result or completion back through a callback posted with
 * uiThread. PhotoList acts as a queue: importFromJson fills it from JSON, countPhotoList reports
 * its size, and loadFirstPhotoListItem takes one row out at a time. The add methods for
 * CollectionPhoto and GiveUpPhoto look up the photoId first and insert only when no row has it.
 */
package app.refresh

import app.pics.entity.PhotoData
import app.pics.entity.ResponseData
import com.btfl.pics.R
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.mivazo.main.CustomApplication
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.select
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

object CollectionHelper {

    /**
     * Read once, when the object is first used; some methods use this field and others call
     * CustomApplication.instance directly.
     */
    private val app= CustomApplication.instance
    /**
     * A null list writes nothing, and each photo becomes one row. There is no duplicate check
     * here, so saving the same list twice stores every row twice.
     */
    private fun savePhotoContainer(photoList: ArrayList<PhotoData>?){
        doAsync {
            if ( photoList!=null) {
                CustomApplication.instance.database.use {
                    for (photoData in photoList) {
                        insert("PhotoContainer",
                            "photoId" to photoData.photoId,
                            "photoUrl" to photoData.photoUrl
                        )
                    }
                }
            }
        }
    }
    /**
     * The callback runs once per row, and each call is posted to the UI thread separately, so a
     * table of three rows gives three calls rather than one list. An empty table gives no call at
     * all.
     */
    fun loadContainerPhotos(func: (PhotoData) -> Unit){
        doAsync {
            CustomApplication.instance.database.use {
                val result = select("PhotoContainer")
                result.exec {
                    if (moveToFirst()) {
                        do {
                            val photoData = PhotoData()
                            // Columns are read by position, with 0 as photoId and 1 as photoUrl,
                            // so this depends on the table's column order. Ids pass through a
                            // 32-bit int before widening to Long.
                            photoData.photoId = getInt(0).toLong()
                            photoData.photoUrl = getString(1)
                            uiThread {
                                func(photoData)
                            }
                        } while (moveToNext())
                    }
                }
            }
        }
    }
    /**
     * The count starts at 0, so the caller always gets exactly one call; an empty table reports 0.
     */
    fun countContainerPhotos(func: (Int) -> Unit){
        doAsync {
            app.database.use {
                var count=0
                val cursor = rawQuery("select count(photoId) as count from PhotoContainer",
                        arrayOf()
                )
                if (cursor.moveToNext()) {
                    count = cursor.getInt(0)
                }
                uiThread {
                    func(count)
                }
                // The cursor closes after the callback is queued, which is fine because the
                // callback receives only the copied int.
                cursor.close()
            }
        }
    }
    // Runs on the caller's thread, so the row is gone before the caller goes on.
    private fun removePhotoListEntry(photoId: Long){
        CustomApplication.instance.database.use {
            delete("PhotoList", "photoId = {photoId}",
                    "photoId" to photoId
            )
        }
    }
    /**
     * Unlike countContainerPhotos, the callback runs inside the background task, not through
     * uiThread. It runs only when the query returns a row.
     */
    fun countPhotoList(func: (Int) -> Unit){
        doAsync {
            app.database.use {
                val cursor = rawQuery("select count(photoId) as count from PhotoList",
                        arrayOf()
                )
                if (cursor.moveToNext()) {
                    val count = cursor.getInt(0)
                    func(count)
                }
                cursor.close()
            }
        }
    }

    /**
     * Reads whichever row the cursor returns first. When PhotoList is empty the callback is never
     * called. The callback runs on the background thread.
     */
    fun loadFirstPhotoListItem(func: (PhotoData) -> Unit){
        doAsync {
            app.database.use {
                val result = select("PhotoList")

                result.exec {
                    if (moveToFirst()) {
                        val photoData = PhotoData()
                        photoData.photoId = getInt(0).toLong()
                        photoData.photoUrl = getString(1)
                        // Deleted in this same task, so a second call cannot get this row again.
                        removePhotoListEntry(photoData.photoId!!)
                        func(photoData)
                    }
                }
            }
        }
    }

    /**
     * Fills the queue that loadFirstPhotoListItem drains and countPhotoList counts.
     */
    private fun saveToPhotoList(photoList: ArrayList<PhotoData>?){
        doAsync {
            if ( photoList!=null) {
                CustomApplication.instance.database.use {
                    for (photoData in photoList) {
                        insert("PhotoList",
                            "photoId" to photoData.photoId,
                            "PhotoUrl" to photoData.photoUrl
                        )
                    }
                }
            }
        }
    }

    /**
     * A photo with a null photoId returns at once and starts no task. The lookup and the insert
     * run inside the same use block.
     */
    fun addCollectionPhoto(photoData: PhotoData){
        if (photoData.photoId != null) {
            doAsync {
                CustomApplication.instance.database.use {
                    //Avoid duplicates
                    select("CollectionPhoto").whereArgs("photoId = {photoId}", "photoId" to photoData.photoId!!).exec {
                        if(!moveToNext()){
                            //If object doesn't exist in DB, insert
                            insert("CollectionPhoto",
                                    "photoId" to photoData.photoId,
                                    "time" to photoData.time,
                                    "top" to 0,
                                    "PhotoUrl" to photoData.photoUrl
                            )
                        }
                    }
                }
            }
        }

    }

    /**
     * Builds the whole list first and then delivers it in one call on the UI thread. An empty
     * table still calls back, with an empty list.
     */
    fun loadCollectionPhotos(func: (ArrayList<PhotoData>)-> Unit ){
        doAsync {
            app.database.use {
                val result = select("CollectionPhoto")
                result.exec {
                    val favouriteList = ArrayList<PhotoData>()
                    if (moveToFirst()) {
                        do {
                            val photoData=PhotoData()
                            photoData.photoId=getInt(0).toLong()
                            // isTop is true only when column 1 holds exactly 1, so 0 or 2 both
                            // give false. The raw value is also kept in top.
                            photoData.isTop=getInt(1)==1
                            photoData.top=getInt(1)
                            photoData.time=getLong(2)
                            photoData.photoUrl=getString(3)
                            favouriteList.add(photoData)
                        } while (moveToNext())
                    }
                    uiThread {
                        func(favouriteList)
                    }
                }
            }
        }
    }

    /**
     * The callback runs after the delete even when no row matched the id.
     */
    fun removeCollectionPhoto(photoId: Long,func:() -> Unit){
        doAsync {
            CustomApplication.instance.database.use {
                delete("CollectionPhoto", "photoId = {photoId}",
                        "photoId" to photoId
                )
                uiThread {
                    func()
                }
            }
        }
    }

    /**
     * Takes no callback, so the caller cannot tell when the row is gone.
     */
    fun removeContainerPhoto(photoId: Long){
        doAsync {
            CustomApplication.instance.database.use {
                delete("PhotoContainer", "photoId = {photoId}",
                        "photoId" to photoId
                )
            }
        }
    }

    /**
     * There is no duplicate check. The callback is posted to the UI thread once the insert has
     * run.
     */
    fun addContainerPhoto(photo: PhotoData, func:() -> Unit){
        doAsync {
            CustomApplication.instance.database.use {
                insert("PhotoContainer",
                        "photoId" to photo.photoId,
                        "photoUrl" to photo.photoUrl
                )
                uiThread{
                    func()
                }
            }
        }
    }

    /**
     * Works like addCollectionPhoto but stores no top value.
     */
    fun addGiveUpPhoto(photoData: PhotoData){
        if (photoData.photoId != null) {
            doAsync {
                CustomApplication.instance.database.use {
                    //Avoid duplicates
                    select("GiveUpPhoto").whereArgs("photoId = {photoId}", "photoId" to photoData.photoId!!).exec {
                        if(!moveToNext()){
                            //If object doesn't exist in DB, insert
                            insert("GiveUpPhoto",
                                    "photoId" to photoData.photoId,
                                    "time" to photoData.time,
                                    "PhotoUrl" to photoData.photoUrl
                            )
                        }
                    }
                }
            }
        }
    }

    fun loadGiveUpPhotos(func: (ArrayList<PhotoData>)-> Unit ){
        doAsync {
            app.database.use {
                val result = select("GiveUpPhoto")

                result.exec {
                    val giveUpList = ArrayList<PhotoData>()
                    if (moveToFirst()) {
                        do {
                            val photoData=PhotoData()
                            photoData.photoId=getInt(0).toLong()
                            // GiveUpPhoto is read by position as photoId, time and url at indexes
                            // 0, 1 and 2.
                            photoData.time=getLong(1)
                            photoData.photoUrl=getString(2)
                            giveUpList.add(photoData)
                        } while (moveToNext())
                    }
                    uiThread {
                        func(giveUpList)
                    }
                }
            }
        }
    }

    fun removeGiveUpPhoto(photoId: Long,func:() -> Unit){
        doAsync {
            CustomApplication.instance.database.use {
                delete("GiveUpPhoto", "photoId = {photoId}",
                        "photoId" to photoId
                )
                uiThread {
                    func()
                }
            }
        }
    }

    /**
     * Ids run from 1 to 5, and each url field holds a drawable resource id written as a decimal
     * string. The write happens later on a background task, and each call adds another set of
     * rows.
     */
    fun seedSamplePhotos(){
        val photos = arrayListOf(
                PhotoData(1,R.drawable.p1.toString()),
                PhotoData(2,R.drawable.p2.toString()),
                PhotoData(3,R.drawable.p3.toString()),
                PhotoData(4,R.drawable.p4.toString()),
                PhotoData(5,R.drawable.p5.toString())
        )
        savePhotoContainer(photos)
    }

    /**
     * Any exception while parsing or casting is caught and dropped, so malformed JSON writes
     * nothing and the caller sees no error.
     */
    fun importFromJson(json: String){
        try {
            // The anonymous TypeToken subclass keeps the full generic type, so Gson builds
            // PhotoData elements instead of generic maps.
            val jsonObject: ResponseData<List<PhotoData>> =
                    Gson().fromJson(json, object : TypeToken<ResponseData<List<PhotoData>>>() {}.type)
            // A null data passes through as null, and saveToPhotoList then writes nothing.
            val photoList = jsonObject.data as ArrayList<PhotoData>?
            saveToPhotoList(photoList)
        } catch (e: Exception) {}
    }
}
