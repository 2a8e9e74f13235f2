package com.dalledor.apps.iform.core.server

//Responsible for parsing iformbuilder.option.count(opt,typePath) and extracting the
// option list/lookup table id (opt) from that. Returns -1 when there are not exactly two arguments.
class OptionCountOptionListIdHelper {
    fun getOptionListIdFromCountFunction(dynamicValue: String) : Long{
        // 26 is the length of "iformbuilder.option.count(", so beginIndex lands just after the
        // open parenthesis.
        val beginIndex = (dynamicValue.indexOf("iformbuilder.option.count(")+26)
        val endIndex = dynamicValue.indexOf(")", beginIndex)
        val openTagTypeId = dynamicValue.substring(beginIndex, endIndex)
        val tokens = openTagTypeId.split(",")
        // For "iformbuilder.option.count(12,a.b)" tokens are "12" and "a.b", giving 12; a
        // non-numeric first token throws.
        if(tokens.size==2) return tokens[0].toLong()
        return -1
    }
}
