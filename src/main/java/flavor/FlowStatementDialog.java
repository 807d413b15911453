package flavor;

import android.app.Activity;

import com.evrovan.base.view.dlg.CustomAlertDialog;
import com.evrovan.base.view.dlg.DialogCallback;
import com.evrovan.ttnews.R;

/**
 * The flow statement: accepting calls the callback's positive side, declining its negative side.
 * The back key cannot skip it.
 */
public class FlowStatementDialog {

    public static void showFlowStatement(Activity activity, DialogCallback callback) {
        CustomAlertDialog dialog = CustomAlertDialog.genDialogWithoutTitle(activity,
                "本应用需要联网使用，可能产生流量费用。是否同意并继续？", R.string.ok, R.string.exit, callback);
        if (dialog != null) {
            dialog.setCancelable(false);
            dialog.show();
        }
    }
}
