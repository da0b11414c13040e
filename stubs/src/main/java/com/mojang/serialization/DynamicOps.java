// Stand-in for DataFixerUpper's DynamicOps: converts one data format to and from the stand-in codecs' plain tree
// (Number, String, Boolean, List, and Map with String keys).
package com.mojang.serialization;

public interface DynamicOps<T> {
	T fromTree(Object tree);

	Object toTree(T input);
}
