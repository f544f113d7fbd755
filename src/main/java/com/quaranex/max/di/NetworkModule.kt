package com.quaranex.max.di

import com.alibaba.fastjson2.JSON
import com.alibaba.fastjson2.support.retrofit.Retrofit2ConverterFactory
import com.quaranex.max.MainApplication
import com.quaranex.max.data.remote.ApiService
import com.quaranex.max.util.MkvUtils
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import java.util.concurrent.TimeUnit
import javax.inject.Singleton
import me.jessyan.retrofiturlmanager.RetrofitUrlManager
import okhttp3.OkHttpClient
import retrofit2.Retrofit

@Module
@InstallIn(SingletonComponent::class)
object NetworkModule {

    /**
     * The server's base URLs, each ending in "/", from the setting assets/server.json that ships
     * with the app; the splash picks the fastest of them.
     */
    val urls: List<String> by lazy {
        val setting = MainApplication.instance.assets.open("server.json").use { it.reader().readText() }
        JSON.parseObject(setting).getList("urls", String::class.java)
    }

    /**
     * RetrofitUrlManager sends each request to the base the splash chose; the stored user's token
     * goes along in the Authorization header.
     */
    @Provides
    @Singleton
    fun provideOkHttpClient(): OkHttpClient = RetrofitUrlManager.getInstance()
        .with(OkHttpClient.Builder())
        .addInterceptor { chain ->
            val token = MkvUtils.userInfo?.token
            val request = chain.request().newBuilder()
            if (token != null) request.header("Authorization", token)
            chain.proceed(request.build())
        }
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .build()

    /**
     * fastjson2's converter, so the beans' @JSONField names hold.
     */
    @Provides
    @Singleton
    fun provideApiService(client: OkHttpClient): ApiService = Retrofit.Builder()
        .baseUrl(urls.first())
        .client(client)
        .addConverterFactory(Retrofit2ConverterFactory.create())
        .build()
        .create(ApiService::class.java)
}
