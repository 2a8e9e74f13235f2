/*
 * Returns the trimmed text between a reply's first ":" and first "[", or the whole reply when that
 * range is missing or empty.
 */
package com.dalledor.apps.iform.core

class ServerResponseHandler{
    /**
     * For example, "Error: bad id [42]" gives "bad id", and null gives "".
     */
    fun handleResponse(response:String?):String{
        var result = ""
        response?.let{
            var start = response.indexOf(":")
            var end = response.indexOf("[")
            var valid_string = (start > -1 && end > -1 && start + 1 < end)

            result = when(valid_string){
                true ->{
                    val trimmed = response.substring(start+1, end)
                    trimmed.trim()
                }
                false -> response
            }
        }
        return result
    }

}
