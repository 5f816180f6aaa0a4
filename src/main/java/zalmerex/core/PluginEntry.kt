package zalmerex.core

/**
 * 插件条目
 */
class PluginEntry(val name :String,
                  val pluginClazz :String,
                  val enabled:Boolean){

}
