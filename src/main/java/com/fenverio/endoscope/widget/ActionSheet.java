/*
 * A sheet of buttons that rises from the bottom of the screen: the other buttons, then a cancel
 * button, scrolling when they do not all fit. Shown as a Fragment over the activity's content; a
 * tap outside the buttons cancels it when that is allowed.
 */
package com.fenverio.endoscope.widget;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * Its fields are filled in directly by Builder before show adds the fragment, so a sheet must come
 * from createBuilder.
 */
public class ActionSheet extends Fragment implements View.OnClickListener {

    public interface ActionSheetListener {
        void onDismiss(ActionSheet actionSheet, boolean isCancel);

        void onOtherButtonClick(ActionSheet actionSheet, int index);
    }

    /**
     * Supplied by Builder and used to build every view, instead of the attached activity.
     */
    private Context context;
    private FragmentManager fragmentManager;
    private String cancelTitle;
    private String[] otherTitles = new String[0];
    private boolean cancelableOnTouchOutside;
    private ActionSheetListener listener;
    /**
     * Makes dismiss act once, so the fragment is removed and onDismiss is called at most one time.
     */
    private boolean dismissed;

    public static Builder createBuilder(Context context, FragmentManager fragmentManager) {
        return new Builder(context, fragmentManager);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root fills the content area. Taps that reach it and not a button count as outside
        // taps.
        FrameLayout root = new FrameLayout(context);
        // Black with alpha 0x88, about half opaque, dims the screen behind the sheet.
        root.setBackgroundColor(0x88000000);
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cancelableOnTouchOutside) {
                    dismiss(true);
                }
            }
        });
        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(20, 20, 20, 20);
        for (int i = 0; i < otherTitles.length; i++) {
            Button button = button(otherTitles[i], Color.WHITE, Color.rgb(0x1E, 0x6F, 0xD9));
            // The tag is the button's index in otherTitles; cancel gets -1, and onClick relies on
            // both.
            button.setTag(i);
            panel.addView(button);
        }
        Button cancel = button(cancelTitle, Color.rgb(0xE0, 0xE0, 0xE0), Color.rgb(0xC6, 0x28, 0x28));
        cancel.setTag(-1);
        panel.addView(cancel);
        ScrollView scroll = new ScrollView(context);
        scroll.addView(panel);
        // WRAP_CONTENT with bottom gravity keeps the sheet at the bottom. The scroll view only
        // scrolls when the buttons outgrow the screen.
        root.addView(scroll, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        return root;
    }

    private Button button(String title, int background, int textColor) {
        Button button = new Button(context);
        button.setText(title);
        button.setAllCaps(false);
        button.setBackgroundColor(background);
        button.setTextColor(textColor);
        button.setOnClickListener(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = 2;
        button.setLayoutParams(lp);
        return button;
    }

    @Override
    public void onClick(View v) {
        // With titles {"A", "B"}, a tap on B calls onOtherButtonClick(1) and then
        // onDismiss(false). A tap on cancel skips the click call and gives onDismiss(true).
        int index = (Integer) v.getTag();
        if (index >= 0 && listener != null) {
            listener.onOtherButtonClick(this, index);
        }
        dismiss(index < 0);
    }

    private void dismiss(boolean isCancel) {
        if (dismissed) {
            return;
        }
        dismissed = true;
        // commitAllowingStateLoss lets the sheet close even after the activity has saved its
        // state, at the price of that removal being lost if the state is restored.
        fragmentManager.beginTransaction().remove(this).commitAllowingStateLoss();
        if (listener != null) {
            listener.onDismiss(this, isCancel);
        }
    }

    public static class Builder {
        private final ActionSheet sheet = new ActionSheet();

        Builder(Context context, FragmentManager fragmentManager) {
            sheet.context = context;
            sheet.fragmentManager = fragmentManager;
            // Defaults to the platform's own "Cancel" text until setCancelButtonTitle replaces it.
            sheet.cancelTitle = context.getString(android.R.string.cancel);
        }

        public Builder setCancelButtonTitle(int resId) {
            sheet.cancelTitle = sheet.context.getString(resId);
            return this;
        }

        public Builder setOtherButtonTitles(String... titles) {
            // Stores the array as given; onCreateView makes one button per entry, in this order.
            sheet.otherTitles = titles;
            return this;
        }

        public Builder setCancelableOnTouchOutside(boolean cancelable) {
            sheet.cancelableOnTouchOutside = cancelable;
            return this;
        }

        public Builder setListener(ActionSheetListener listener) {
            sheet.listener = listener;
            return this;
        }

        public ActionSheet show() {
            // Added over android.R.id.content under the tag "actionSheet", so it lies on top of
            // the activity's own views.
            sheet.fragmentManager.beginTransaction().add(android.R.id.content, sheet, "actionSheet")
                    .commitAllowingStateLoss();
            return sheet;
        }
    }
}
