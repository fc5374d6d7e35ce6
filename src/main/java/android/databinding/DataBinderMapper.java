/*
 * A holder class with no instances or methods; its single constant is read by the binding library.
 */
package android.databinding;

/**
 * Generated per app by the data binding compiler in a normal build. The library's
 * ViewDataBinding reads only TARGET_MIN_SDK here: the app's one binding is written by hand, so
 * there are no layouts to map.
 */
class DataBinderMapper {
	static final int TARGET_MIN_SDK = 16;
}
