// Stand-in for pickerview's TimePicker (org.jaaksi.pickerview.picker): a dialog with an hour and a minute wheel that
// answers the chosen time on the selected date.
package org.jaaksi.pickerview.picker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.jaaksi.pickerview.adapter.NumericWheelAdapter;
import org.jaaksi.pickerview.widget.BasePickerView;
import org.jaaksi.pickerview.widget.DefaultCenterDecoration;
import org.jaaksi.pickerview.widget.PickerView;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimePicker {
    public interface OnTimeSelectListener {
        void onTimeSelect(TimePicker picker, Date date);
    }

    private final Calendar selected = Calendar.getInstance();
    private final PickerView<Integer> hourPicker, minutePicker;
    private final int minuteStep;
    private final AlertDialog dialog;

    private TimePicker(final Builder builder) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(builder.context);
        Context context = dialogBuilder.getContext();
        minuteStep = Math.max(1, builder.minuteOffset);
        hourPicker = wheel(context, 23, 1);
        minutePicker = wheel(context, 59 / minuteStep, minuteStep);
        LinearLayout row = new LinearLayout(context);
        row.addView(hourPicker, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.addView(minutePicker, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // The wheels sit in a plain AlertDialog with the system OK and Cancel buttons. The library
        // shows them in its own picker dialog, which has cancel and confirm in a top bar.
        dialog = dialogBuilder.setView(row)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        Calendar time = (Calendar) selected.clone();
                        time.set(Calendar.HOUR_OF_DAY, hourPicker.getSelectedPosition());
                        time.set(Calendar.MINUTE, minutePicker.getSelectedPosition() * minuteStep);
                        time.set(Calendar.SECOND, 0);
                        time.set(Calendar.MILLISECOND, 0);
                        builder.listener.onTimeSelect(TimePicker.this, time.getTime());
                    }
                }).create();
    }

    private static PickerView<Integer> wheel(Context context, int max, final int step) {
        PickerView<Integer> wheel = new PickerView<>(context, null);
        wheel.setAdapter(new NumericWheelAdapter(0, max));
        wheel.setIsCirculation(true);
        wheel.setCenterDecoration(new DefaultCenterDecoration(context));
        wheel.setFormatter(new BasePickerView.Formatter() {
            @Override
            public CharSequence format(Context c, BasePickerView pickerView, int position, CharSequence text) {
                return String.format(Locale.getDefault(), "%02d", position * step);
            }
        });
        return wheel;
    }

    public void setSelectedDate(long millis) {
        selected.setTimeInMillis(millis);
    }

    public void show() {
        hourPicker.setSelectedPosition(selected.get(Calendar.HOUR_OF_DAY));
        minutePicker.setSelectedPosition(selected.get(Calendar.MINUTE) / minuteStep);
        dialog.show();
    }

    public static class Builder {
        private final Context context;
        private final OnTimeSelectListener listener;
        private int minuteOffset = 1;

        /** type names the wheels in the library; this dialog always offers hour and minute. */
        public Builder(Context context, int type, OnTimeSelectListener listener) {
            this.context = context;
            this.listener = listener;
        }

        /** Step of the minute wheel, in minutes. */
        public Builder setTimeMinuteOffset(int offset) {
            minuteOffset = offset;
            return this;
        }

        public TimePicker create() {
            return new TimePicker(this);
        }
    }
}
