/*
 * Chooses how Retrofit decodes each response body. A ResultConverter annotation on the method
 * names a converter class that is built by reflection. If that yields nothing, response types
 * whose raw class is ApiResult go to JsonResponseConverter, and every other type goes to a Gson
 * converter built from the same Gson instance. Request bodies are left to the base class, which
 * returns null so Retrofit asks the next factory.
 */
package app.result;

import app.main.net.ResultConverter;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Type;

import retrofit2.Converter;
import retrofit2.Retrofit;

//自定义请求数据转换
public final class ResponseConverterFactory extends Converter.Factory {

    public com.google.gson.Gson gson;
    public retrofit2.converter.gson.GsonConverterFactory delegateFactory;

    public ResponseConverterFactory(com.google.gson.Gson gson) {
        this.gson = gson;
        this.delegateFactory = retrofit2.converter.gson.GsonConverterFactory.create(gson);
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] annotations, Annotation[] methodAnnotations, Retrofit retrofit) {
        return super.requestBodyConverter(type, annotations, methodAnnotations, retrofit);
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        String str = "responseBodyConverter :" + type.getClass();
        ResultConverter converter = null;
        if(annotations != null) {
            for (Annotation item : annotations) {
                str = "annotation " + item.getClass().getSimpleName();
                if (item instanceof ResultConverter) {
                    //自定义转换器
                    converter = (ResultConverter) item;
                }
            }
        }

        if(converter != null){
            //使用了自定义转换器
            Converter<ResponseBody, ?> customConverter = createCustomConverter(converter);
            // A null from createCustomConverter, for example when the constructor is missing,
            // falls back to the type-based choice below instead of failing.
            if(customConverter != null){
                return customConverter;
            }
        }
        //判断数据是否为ApiResult类型
        if (com.google.gson.reflect.TypeToken.get(type).getRawType() == ApiResult.class) {
            return new JsonResponseConverter<>(gson, type);
        } else {
            // Types other than ApiResult are decoded by the stock Gson converter, which shares
            // this factory's Gson configuration.
            return delegateFactory.responseBodyConverter(type, annotations, retrofit);
        }
    }

    /**
     * The class given by value must implement Converter with a public constructor. A non-empty arg0
     * selects the one-String constructor, otherwise the no-argument one. Reflection failures are
     * printed and yield null, but a class of the wrong type still throws ClassCastException.
     */
    public final Converter<ResponseBody, ?> createCustomConverter(ResultConverter converter) {
        Class converterClass = converter.value();
        try {
            if (converter.arg0() != null && !converter.arg0().isEmpty()) {
                return (Converter) converterClass.getConstructor(String.class).newInstance(converter.arg0());
            }
            // Class.newInstance needs an accessible no-argument constructor and rethrows any
            // exception that constructor throws without wrapping it.
            return (Converter) converterClass.newInstance();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return null;
    }
}
