package app.result;

import app.main.net.ResultConverter;

import i.b0;
import i.d0;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Type;

import k.f_2;
import k.s;

//自定义请求数据转换
public final class ResponseConverterFactory extends f_2.a {

    public e.d.a.e_2 gson;
    public k.x.a.a delegateFactory;

    public ResponseConverterFactory(e.d.a.e_2 gson) {
        this.gson = gson;
        this.delegateFactory = k.x.a.a.f(gson);
    }

    /**
     * Request-body conversion is left to the superclass unchanged.
     */
    @Override
    public f_2<?, b0> c(Type type, Annotation[] annotations, Annotation[] methodAnnotations, s retrofit) {
        return super.c(type, annotations, methodAnnotations, retrofit);
    }

    @Override
    public f_2<d0, ?> d(Type type, Annotation[] annotations, s retrofit) {
        String str = "responseBodyConverter :" + type.getClass();
        ResultConverter converter = null;
        if(annotations != null) {
            // If several ResultConverter annotations are present, the last one wins.
            for (Annotation item : annotations) {
                str = "annotation " + item.getClass().getSimpleName();
                if (item instanceof ResultConverter) {
                    //自定义转换器
                    converter = (ResultConverter) item;
                }
            }
        }

        // If the custom converter cannot be created, the method falls back to the ApiResult check
        // below.
        if(converter != null){
            //使用了自定义转换器
            f_2<d0, ?> customConverter = createCustomConverter(converter);
            if(customConverter != null){
                return customConverter;
            }
        }
        //判断数据是否为ApiResult类型
        if (e.d.a.x.a.b(type).c() == ApiResult.class) {
            return new JsonResponseConverter<>(gson, type);
        } else {
            return delegateFactory.d(type, annotations, retrofit);
        }
    }

    /**
     * The class given by value must implement f_2 with a public constructor. A non-empty arg0
     * selects the one-String constructor, otherwise the no-argument one. Reflection failures are
     * printed and yield null, but a class of the wrong type still throws ClassCastException.
     */
    public final f_2<d0, ?> createCustomConverter(ResultConverter converter) {
        Class converterClass = converter.value();
        try {
            if (converter.arg0() != null && !converter.arg0().isEmpty()) {
                return (f_2) converterClass.getConstructor(String.class).newInstance(converter.arg0());
            }
            return (f_2) converterClass.newInstance();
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
