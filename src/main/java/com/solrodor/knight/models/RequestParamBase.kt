package com.solrodor.knight.models

open class RequestParamBase {
    // Property form of getParams() for Kotlin callers; its getter gets another JVM name so it
    // does not clash with getParams().
    val params: HashMap<String, String>
        @JvmName("paramsMap") get() = getParams()

    // Collects every non-null declared field of the concrete class as name -> string value
    fun getParams():HashMap<String,String>{
        var paramMap = HashMap<String,String>()
        // Only the runtime class's own fields; fields inherited from superclasses are skipped.
        var fields = javaClass.declaredFields
        fields.forEach { field ->
            field.isAccessible = true
            val value = field.get(this)
           value?.let {
                paramMap.put(field.name,value.toString())

           }
        }
       return paramMap

    }
}
