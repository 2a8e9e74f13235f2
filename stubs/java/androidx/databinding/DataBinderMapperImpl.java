/*
 * Stand-in for the root mapper that the data-binding compiler generates for the application (not
 * run by this build): it collects the application package's mapper, which chains core's and the
 * drawing editor's.
 */
package androidx.databinding;

public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new com.dalledor.apps.iform.main.DataBinderMapperImpl());
  }
}
