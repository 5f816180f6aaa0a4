/*
 * Turns a Retrofit response body shaped as result, message and data into an ApiResult. The code
 * and message are copied first. When result is 1, data is parsed with Gson into the first type
 * argument of the requested ApiResult type; otherwise data is kept as a raw detail string.
 */
package app.result;

import okhttp3.ResponseBody;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import retrofit2.Converter;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonResponseConverter<T> implements Converter<ResponseBody, ApiResult<T>> {

    public final com.google.gson.Gson gson;
    public Type responseType;

    public JsonResponseConverter(com.google.gson.Gson gson, Type type) {
        this.gson = gson;
        this.responseType = type;
    }

    @Override
    public ApiResult<T> convert(ResponseBody responseBody) throws java.io.IOException {
        String returnString = responseBody.string();

        ApiResult result = new ApiResult();
        try {
            JSONObject returnObj = new JSONObject(returnString);
            // getInt throws JSONException when result is missing, which leaves an empty ApiResult;
            // message and the non-success data use optString, so a missing field becomes an empty
            // string.
            int statusCode = returnObj.getInt("result");
            String message = returnObj.optString("message");
            result.setCode(statusCode);
            result.setMessage(message);
            //status == 1 直接返回数据
            if (statusCode == 1) {
                if(responseType instanceof ParameterizedType) {
                    ParameterizedType tempType = (ParameterizedType) responseType;
                    Type[] classType = tempType.getActualTypeArguments();
                    // getString returns data as text, so an object or array payload is serialised
                    // again and then parsed by Gson; for ApiResult<List<Foo>> the target type is
                    // List<Foo>.
                    String data = returnObj.getString("data");
                    Object returnValue = gson.fromJson(data, classType[0]);
                    result.setValue(returnValue);
                }
            } else {
                result.setDetail(returnObj.optString("data"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // The body is closed on every path, including after a parse error.
            responseBody.close();
        }

        return result;
    }


}
