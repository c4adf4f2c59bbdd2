/*
 * Wires AutoConnectDevice to its layout. bind finds each required view by id, casts it into the
 * matching field and sends taps on tv_back to onClick through a debouncing listener. unbind sets
 * the four fields back to null.
 */
package com.fenverio.endoscope.ui;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.fenverio.endoscope.R;

public class AutoConnectDevice$$ViewBinder<T extends com.fenverio.endoscope.ui.AutoConnectDevice> implements ButterKnife.ViewBinder<T> {
	@Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
		View view;
		// findRequiredView throws if the id is missing from the layout, and its message names the
		// field and the method.
		view = finder.findRequiredView(source, R.id.tv_back, "field 'tv_back' and method 'onClick'");
		target.tv_back = finder.castView(view, R.id.tv_back, "field 'tv_back'");
		((View) view).setOnClickListener(
			new DebouncingOnClickListener() {
				@Override public void doClick(
					View p0) {
					target.onClick(p0);
				}
			});
		view = finder.findRequiredView(source, R.id.radarLayout, "field 'radarLayout'");
		target.radarLayout = finder.castView(view, R.id.radarLayout, "field 'radarLayout'");
		view = finder.findRequiredView(source, R.id.tv_device_name, "field 'tv_device_name'");
		target.tv_device_name = finder.castView(view, R.id.tv_device_name, "field 'tv_device_name'");
		view = finder.findRequiredView(source, R.id.tv_desc, "field 'tv_desc'");
		target.tv_desc = finder.castView(view, R.id.tv_desc, "field 'tv_desc'");
	}

	@Override public void unbind(T target) {
		target.tv_back = null;
		target.radarLayout = null;
		target.tv_device_name = null;
		target.tv_desc = null;
	}
}
