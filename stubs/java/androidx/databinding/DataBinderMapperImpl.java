// Stand-in for the class the data-binding compiler generates for the app (it is not in any
// published artifact): DataBindingUtil's mapper, which hands layouts to the app's own mapper
// mong.moptt.DataBinderMapperImpl. The mapper is named, not linked, so DataBindingUtil works
// (and reports "not a binding layout") even while the app's mapper is not in the build.
package androidx.databinding;

public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper("mong.moptt"); // the feature package: the mapper appends ".DataBinderMapperImpl"
    }
}
