package smart

import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/** The backend's answer: code 200 carries data, any other code is an error with its msg. */
data class BaseResponse<T>(val code: Int = 0, val msg: String? = null, val data: T? = null)

interface ApiService {
    @POST("api/push")
    suspend fun pushData(@Body body: RequestBody): ResponseBody

    @GET("api/serverList")
    suspend fun getServerList(): BaseResponse<ServerListConfig>

    @GET("api/ip")
    suspend fun getIp(): BaseResponse<String>

    @GET("api/ipInfo")
    suspend fun getIpInfo(@Query("ip") ip: String): BaseResponse<IpInfo>
}
