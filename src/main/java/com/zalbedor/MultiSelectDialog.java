/*
 * Builds a checkbox list dialog from list, ticking the entries whose id is in preSelectedIds, and
 * reports the outcome through submitCallbackListener. The setters that shape the views take effect
 * only if called before onCreateDialog runs, because it reads the fields once while building.
 * checkBoxes holds one CheckBox per list entry in the same order, so submit() and checkedCount()
 * read the selection by index. The positive button is rewired in onShow to call submit(), which
 * either refuses with a toast and stays open, or reports the selection and dismisses.
 */
package com.zalbedor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

/**
 * A dialog listing MultiSelectModels with a CheckBox each. Set up with the chained setters, then
 * show(). Submitting hands the checked ids, their names and the names joined by ", " to
 * onSelected; fewer than the minimum is refused with a toast, and no more than the maximum can be
 * checked. The negative button, back or a touch outside calls onCancel.
 */
public class MultiSelectDialog extends DialogFragment {

    public interface SubmitCallbackListener {
        void onSelected(ArrayList<Integer> selectedIds, ArrayList<String> selectedNames, String dataString);

        void onCancel();
    }

    private String title = "";
    private int titleSize = 18;
    private String positiveText = "تایید";
    private String negativeText = "لغو";
    /**
     * With the default of 1, submitting with nothing checked is refused.
     */
    private int minSelectionLimit = 1;
    /**
     * 0 means no maximum; the click handler enforces a limit only when it is above 0.
     */
    private int maxSelectionLimit = 0;
    private ArrayList<Integer> preSelectedIds = new ArrayList<>();
    private ArrayList<MultiSelectModel> list = new ArrayList<>();
    private SubmitCallbackListener submitCallbackListener;
    /**
     * Index i here is the box for list.get(i); submit() depends on that, so list must not change
     * while the dialog is open.
     */
    private final ArrayList<CheckBox> checkBoxes = new ArrayList<>();

    public MultiSelectDialog title(String title) {
        this.title = title;
        return this;
    }

    /** Title text size in sp. */
    public MultiSelectDialog titleSize(int titleSize) {
        this.titleSize = titleSize;
        return this;
    }

    public MultiSelectDialog positiveText(String positiveText) {
        this.positiveText = positiveText;
        return this;
    }

    public MultiSelectDialog negativeText(String negativeText) {
        this.negativeText = negativeText;
        return this;
    }

    public MultiSelectDialog setMinSelectionLimit(int minSelectionLimit) {
        this.minSelectionLimit = minSelectionLimit;
        return this;
    }

    /** 0 or less: no maximum. */
    public MultiSelectDialog setMaxSelectionLimit(int maxSelectionLimit) {
        this.maxSelectionLimit = maxSelectionLimit;
        return this;
    }

    public MultiSelectDialog preSelectIDsList(ArrayList<Integer> preSelectedIds) {
        this.preSelectedIds = preSelectedIds;
        return this;
    }

    public MultiSelectDialog multiSelectList(ArrayList<MultiSelectModel> list) {
        this.list = list;
        return this;
    }

    public MultiSelectDialog onSubmit(SubmitCallbackListener callback) {
        this.submitCallbackListener = callback;
        return this;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        TextView titleView = new TextView(getActivity());
        titleView.setText(title);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleSize);
        // 16 dp in pixels: at density 2.0 this is 32, giving 32 px on three sides and 16 px below
        // the title.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        titleView.setPadding(pad, pad, pad, pad / 2);

        LinearLayout column = new LinearLayout(getActivity());
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(pad, 0, pad, 0);
        // Emptied before rebuilding so the indices stay aligned with list if the dialog is built
        // again.
        checkBoxes.clear();
        for (MultiSelectModel model : list) {
            final CheckBox checkBox = new CheckBox(getActivity());
            checkBox.setText(model.getName());
            // A null preSelectedIds checks nothing; ids match by Integer.equals, so a duplicate in
            // it changes nothing.
            checkBox.setChecked(preSelectedIds != null && preSelectedIds.contains(model.getId()));
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The box has already toggled when onClick runs, so the count includes it.
                    // With a maximum of 3 and three checked, ticking a fourth gives 4 > 3, so it
                    // is unticked again. Unticking is never blocked.
                    if (checkBox.isChecked() && maxSelectionLimit > 0 && checkedCount() > maxSelectionLimit) {
                        checkBox.setChecked(false);
                        Toast.makeText(getActivity(), "حداکثر " + maxSelectionLimit + " مورد را می توانید انتخاب کنید",
                                Toast.LENGTH_LONG).show();
                    }
                }
            });
            checkBoxes.add(checkBox);
            column.addView(checkBox);
        }
        ScrollView scrollView = new ScrollView(getActivity());
        scrollView.addView(column);
        // setLayoutDirection exists from API 17; on older versions the views keep the default
        // direction.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            titleView.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            scrollView.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }

        // Passing null to setPositiveButton still creates the button, which onShow needs in order
        // to find it.
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setCustomTitle(titleView)
                .setView(scrollView)
                .setPositiveButton(positiveText, null)
                .setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        if (submitCallbackListener != null) {
                            submitCallbackListener.onCancel();
                        }
                    }
                })
                .create();
        // The positive button's own listener is set once shown, so that it can refuse to close.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                // getButton has no button to return until the dialog is shown, hence this is done
                // in onShow.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        submit();
                    }
                });
            }
        });
        return dialog;
    }

    /**
     * Runs for back and outside touches. A negative-button click reports through its own listener,
     * and submit() dismisses rather than cancels, so neither of them comes through here.
     */
    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        if (submitCallbackListener != null) {
            submitCallbackListener.onCancel();
        }
    }

    /**
     * Counts the boxes' current states on each call; with an empty list it returns 0.
     */
    private int checkedCount() {
        int count = 0;
        for (CheckBox checkBox : checkBoxes) {
            if (checkBox.isChecked()) {
                count++;
            }
        }
        return count;
    }

    private void submit() {
        // Example: with a minimum of 2 and one box checked, 1 < 2, so a toast shows and the dialog
        // stays open. A minimum of 0 or less accepts an empty selection.
        if (checkedCount() < minSelectionLimit) {
            Toast.makeText(getActivity(), "حداقل " + minSelectionLimit + " مورد را انتخاب کنید",
                    Toast.LENGTH_LONG).show();
            return;
        }
        ArrayList<Integer> selectedIds = new ArrayList<>();
        ArrayList<String> selectedNames = new ArrayList<>();
        StringBuilder dataString = new StringBuilder();
        // Walks the boxes and list together by index, so the output keeps list order, not the
        // order of ticking. For example, names A, B, C with A and C checked give dataString "A,
        // C".
        for (int i = 0; i < checkBoxes.size(); i++) {
            if (checkBoxes.get(i).isChecked()) {
                MultiSelectModel model = list.get(i);
                selectedIds.add(model.getId());
                selectedNames.add(model.getName());
                if (dataString.length() > 0) {
                    dataString.append(", ");
                }
                dataString.append(model.getName());
            }
        }
        // Without a listener the selection is dropped, but the dialog still closes.
        if (submitCallbackListener != null) {
            submitCallbackListener.onSelected(selectedIds, selectedNames, dataString.toString());
        }
        // Dismissed rather than cancelled, so onCancel is not called as well.
        dismiss();
    }
}
