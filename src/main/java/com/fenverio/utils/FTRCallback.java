/*
 * Generic callback given an untyped object and three ints, returning a result of type V.
 */
package com.fenverio.utils;

// 自定义回调函数
public interface FTRCallback<V> {
	public V process(Object obj, int userData, int w, int h);
}
