/*
 * Adds a ResponseConverterFactory over a new Gson to any Retrofit builder it is invoked with;
 * WebArkApplication passes it to HttpClient.init.
 */
package com.velnetro.erp

import app.result.ResponseConverterFactory
import com.google.gson.Gson
import retrofit2.Retrofit

object ApiClientConfigurer: (Retrofit.Builder) -> Unit {
    private fun configure(builder: Retrofit.Builder) {
        builder.addConverterFactory(ResponseConverterFactory(Gson()))
    }

    override fun invoke(builder: Retrofit.Builder) {
        configure(builder)
    }
}
