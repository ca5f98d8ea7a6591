package app.pics.entity

/**接口设置，广告在接口返回1之前保持关闭*/
class AppSettings(var url: String? = null, var showAd: Int = 0, var adBanner: Int = 0)
