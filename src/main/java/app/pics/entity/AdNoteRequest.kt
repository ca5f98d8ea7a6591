package app.pics.entity

/**广告记录*/
class AdNoteRequest(val userId: Int, val adId: String, val adType: String, val value1: Int?, val value2: Int?, val note: String?)
