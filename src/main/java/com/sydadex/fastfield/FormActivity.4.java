package com.sydadex.fastfield;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ScrollView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import com.sydadex.fastfield.adapters.WorkflowCommentsAdapter;
import com.sydadex.fastfield.data.ValidationItem;
import com.sydadex.fastfield.fieldmodels.DataSource;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.fieldmodels.MultiPhoto;
import com.sydadex.fastfield.fieldmodels.Page;
import com.sydadex.fastfield.fieldmodels.Section;
import com.sydadex.fastfield.fields.FieldListener;
import com.sydadex.fastfield.fields.FieldRefreshFilterListener;
import com.sydadex.fastfield.fields.FieldRefreshListener;
import com.sydadex.fastfield.fields.SectionListener;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.RuleUtilities;
import com.sydadex.fastfield.utility.Utilities;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Hosts one form, showing a single page at a time, and applies results returned by field picker
 * activities to the form's fields.
 */
public class FormActivity extends AppCompatActivity implements FieldListener, SectionListener {

    private static final String TAG = FormActivity.class.getSimpleName();

    //
    // member variables
    //

    private LinkedHashMap<String, View> mFormFields;        // key is fieldKey; value is the field's view
    /**
     * Shares its keys with mFormFields, so a field's data and its view are looked up with the same
     * fieldKey.
     */
    private LinkedHashMap<String, Field> mFields;           // key is fieldKey; value is instance of Field -- this is the data in fastfield/fieldmodels
    private int mPageCount;
    /**
     * Zero-based index of the page shown, kept between 0 and mPageCount - 1 by the navigation
     * handlers.
     */
    private int mPageIndex;
    private ScrollView mFormScrollView;
    private Boolean mRenderingForm;
    private ImageButton mBtnNext;
    private ImageButton mBtnPrev;

    // this utility processes the rules, triggers and debug information
    private RuleUtilities ruleUtility;

    private String debugRuleScript;
    private String debugCalcScript;

    /**
     * Set at the start of a page change and cleared at its end.
     */
    private boolean creatingForm; // set to true while changing pages

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // result code 7600 or missing field data means the session state is no longer valid
        if (resultCode == 7600 || mFields == null) {
            // The rest of the method relies on mFields, so it stops here after the logout.
            Utilities.logError(TAG, "GlobalState Invalid in onActivityResult. Forcing Logout");
            forceInvalidSessionLogout();
            return;
        }

        String fieldKey = "";
        Object fieldValue = null;
        String fieldType = "";

        Boolean performRules = true;

        Field field = null;

        // Because this branch accepts any request code other than the photo editor and single
        // photo picker codes, it runs whenever the result is OK, barcode or NFC, so the audio,
        // list filter, subform, multi photo and video branches below are reached only for other
        // result codes.
        if ((requestCode != Constants.FIELD_PHOTOEDITOR_REQUEST_CODE) && (requestCode != Constants.FIELD_PHOTOPICKER_REQUEST_CODE)
                && ((resultCode == Activity.RESULT_OK) || (resultCode == Constants.FIELD_BARCODE_CODE) || (resultCode == Constants.FIELD_NFC_CODE))) {
            if (data != null) {

                // these handle all individual values by invoker, will get saved when we save the
                // data to disk

                Bundle extras = data.getExtras();
                if (extras != null) {
                    fieldKey = extras.getString("fieldKey");
                    fieldValue = extras.get("fieldValue");
                }
                Utilities.logInfo("FormActivity:onActivityResult", "fieldKey: " + fieldKey + " fieldValue: " + fieldValue);

                field = mFields.get(fieldKey);
                if (field != null) {
                    fieldType = field.getFieldType();
                    // A LocationPicker value is not taken from the extras; only its timestamp is
                    // updated in the block at the end of this method.
                    if (!fieldType.equals("LocationPicker")) {
                        field.setValue(fieldValue);
                    }

                    // barcode and nfc when used with a field push the value down to the filter field if it is
                    // being used and force it to be re-loaded
                    if ((resultCode == Constants.FIELD_BARCODE_CODE) || (resultCode == Constants.FIELD_NFC_CODE)) {

                        ArrayList<Field> filterFields = getReferencedFilterFields(field.getFieldKey());
                        for (Field f : filterFields) {
                            Utilities.logInfo("FormActivity:onActivityResult", "processing filter field: " + f.getFieldKey());
                            f.setValue(null);
                            mFields.get(f.getFieldKey()).setValue(null);
                            View fv = mFormFields.get(f.getFieldKey());
                            String filterValue = "";

                            if (field.getValue() != null) {
                                filterValue = field.getFilteredValue();
                            }
                            ((FieldRefreshFilterListener) fv).render(f, filterValue);
                        }

                        // nullify now that processed
                        GlobalState.getInstance().pendingFieldKey = null;
                        GlobalState.getInstance().pendingFieldValue = null;
                    }
                    // Lookups are refreshed for the updated field whether or not it drives any
                    // filter fields.
                    performLookups(fieldKey);
                }

            }
        } else if (requestCode == Constants.FIELD_PHOTOEDITOR_REQUEST_CODE) {
            Utilities.logInfo("FormActivity:onActivityResult", "static photo annotation has closed and we need to inspect result");

            if (data != null) {
                Bundle extras = data.getExtras();
                if (extras != null) {
                    fieldKey = extras.getString("fieldKey");
                }

                if (!Utilities.stringIsBlank(fieldKey)) {
                    // needs to be added to the field
                    field = mFields.get(fieldKey);
                    if (field != null) {
                        fieldType = field.getFieldType();
                        // in order to save time and geolocation information, we need to do that here by type of field
                        setTimeStampGeoLocation(field);
                    }
                }
            }

        } else if (requestCode == Constants.FIELD_AUDIOPICKER_REQUEST_CODE) {
            Utilities.logInfo("FormActivity:onActivityResult", "audio picker has closed and we need to inspect result");

            // The audio picker hands back its result through GlobalState rather than the Intent,
            // so data is not read here.
            fieldKey = GlobalState.getInstance().pendingFieldKey;
            fieldValue = GlobalState.getInstance().pendingFieldValue;

            if (fieldKey != null) {
                if (!fieldKey.isEmpty()) {
                    // needs to be added to the field
                    field = mFields.get(fieldKey);
                    // The pending key must be present in mFields, because the value is set without
                    // a null check.
                    field.setValue(fieldValue);
                    fieldType = field.getFieldType();

                    // nullify now that processed
                    GlobalState.getInstance().pendingFieldKey = null;
                    GlobalState.getInstance().pendingFieldValue = null;
                }
            }

        } else if (requestCode == Constants.FIELD_LISTPICKERFILTER_REQUEST_CODE) {
            Utilities.logInfo("FormActivity:onActivityResult", "list picker filter has closed and we need to inspect result");

            fieldKey = GlobalState.getInstance().pendingFieldKey;

            if (fieldKey != null) {
                if (!fieldKey.isEmpty()) {
                    field = mFields.get(fieldKey);
                    fieldType = field.getFieldType();

                    // memory list picker fields keep their selection on disk
                    if (field.getIsMemoryField()) {
                        // The selection is stored under the parent field key when one is set,
                        // otherwise under the field's own key.
                        if (fieldType.equals("ListPicker") || fieldType.equals("GlobalListPicker") || fieldType.equals("LookupListPicker")) {
                            Utilities.saveMemoryFieldListPicker(this, GlobalState.getInstance().currentForm.getFormId(), field.getParentFieldKey() != null ? field.getParentFieldKey() : field.getFieldKey(),
                                    (ArrayList<DataSource>) field.getValue());
                        }
                    }

                    ArrayList<Field> filterFields = getReferencedFilterFields(field.getFieldKey());
                    for (Field f : filterFields) {
                        Utilities.logInfo("FormActivity:onActivityResult", "processing filter field: " + f.getFieldKey());
                        f.setValue(null);
                        mFields.get(f.getFieldKey()).setValue(null);
                        View fv = mFormFields.get(f.getFieldKey());
                        // Only the first selection becomes the filter value, and with no selection
                        // the filter fields render with null, whereas the barcode and NFC path
                        // passes an empty string.
                        String filterValue = null;
                        if (field != null) {
                            if (field.getValue() != null) {
                                ArrayList<DataSource> selections = (ArrayList<DataSource>) field.getValue();
                                if (selections != null && selections.size() > 0) {
                                    // we are utilizing the single select only here
                                    filterValue = selections.get(0).getValue();
                                }
                            }
                        }
                        ((FieldRefreshFilterListener) fv).render(f, filterValue);
                    }

                    performLookups(fieldKey);

                    // nullify now that processed
                    GlobalState.getInstance().pendingFieldKey = null;
                    GlobalState.getInstance().pendingFieldValue = null;
                }
            }

        } else if (requestCode == Constants.FIELD_SUBFORMPICKER_REQUEST_CODE) {
            Utilities.logInfo("FormActivity:onActivityResult", "subform picker has closed and we need to inspect result");

            fieldKey = GlobalState.getInstance().pendingFieldKey;

            // A blank pending key means the subform picker was opened from a section rather than
            // from a field.
            if (fieldKey != null && !fieldKey.isEmpty()) {
                // invoked by a field
                field = mFields.get(fieldKey);
                if (field != null) {
                    fieldType = field.getFieldType();
                }

                // nullify now that processed
                GlobalState.getInstance().pendingFieldKey = null;
                GlobalState.getInstance().pendingFieldValue = null;
            } else {
                // invoked by a section, re-render all subform picker fields on the page
                Form form = GlobalState.getInstance().currentForm;
                if (form == null) {
                    // should not happen, but if it does, needs to go out to logs and logout
                    Utilities.logError(TAG, "GlobalState Invalid on SubForm Picker request return. Forcing Logout");
                    forceInvalidSessionLogout();
                    return;
                } else {
                    // Only subform picker fields on the current page are re-rendered.
                    Page p = form.getPage().get(mPageIndex);
                    for (Section sect : p.getSection()) {
                        for (Field f : sect.getField()) {
                            if (f.getFieldType().equalsIgnoreCase("SubFormPicker")) {
                                View fv = mFormFields.get(f.getFieldKey());
                                if (fv != null) {
                                    ((FieldRefreshListener) fv).render(f);
                                }
                            }
                        }
                        if (sect.isRepeatable()) {
                            if (sect.getRepeatingSections() != null) {
                                if (sect.getRepeatingSections().size() > 0) {
                                    for (Section repeatingSect : p.getSection()) {
                                        for (Field f : repeatingSect.getField()) {
                                            if (f.getFieldType().equalsIgnoreCase("SubFormPicker")) {
                                                View fv = mFormFields.get(f.getFieldKey());
                                                if (fv != null) {
                                                    ((FieldRefreshListener) fv).render(f);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // With field null and the key blank, the block at the end of the method does
                // nothing for a section-invoked picker.
                field = null;
            }

            Utilities.logInfo("FormActivity", "***** onActivityResult() *******");
            // The subform result refreshes lookups, calculations and rules for the whole form with
            // a null key, and clearing performRules keeps the per-field pass at the end from
            // running them a second time.
            performLookups(null);
            performCalculations(null);
            performAllRules(null);
            performRules = false;

        } else if (requestCode == Constants.FIELD_PHOTOPICKER_MULTI_REQUEST_CODE) {
            Utilities.logInfo("FormActivity:onActivityResult", "photo multi capture has closed and we need to inspect result");

            if (data != null) {
                Boolean noLocationService = null;

                Bundle extras = data.getExtras();
                if (extras != null) {
                    // The "nolocation" extra is optional; when absent the value stays null and no
                    // dialog is shown.
                    noLocationService = (Boolean) extras.get("nolocation");
                }

                if (noLocationService != null) {
                    if (noLocationService) {
                        new AlertDialog.Builder(this)
                                .setTitle("No Location Service")
                                .setMessage("The Location Service is either unavailable or disabled on your device. This multi photo form field requested that Latitude/Longitude be embedded in the photo, however without the Location Service working this is not possible. The photo was saved without GPS coordinates.")
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();
                    }
                }

                // This branch expects the extras and the "photos" array to be present; a null
                // array throws in the loop below.
                String[] captures = data.getStringArrayExtra("photos");
                fieldKey = data.getExtras().getString("fieldKey");
                field = mFields.get(fieldKey);
                fieldType = "";
                if (field != null) {
                    fieldType = field.getFieldType();
                }

                // add the new captures to the field
                ArrayList<MultiPhoto> newMulti;
                // New captures are appended to the field's existing list, so earlier photos are
                // kept: two stored photos plus three new captures leave five.
                if (field != null && field.getValue() != null) {
                    newMulti = (ArrayList<MultiPhoto>) field.getValue();
                } else {
                    newMulti = new ArrayList<>();
                }

                for (String path : captures) {
                    MultiPhoto mp = new MultiPhoto();
                    mp.setPhoto(path);
                    mp.setComment("");

                    newMulti.add(mp);
                }

                // When the key has no field, the captures are dropped but the save task still
                // runs.
                if (field != null) field.setValue(newMulti);

                // manually call on separate thread
                new SaveFormInstanceTask(getApplicationContext()).execute();
            } else {
                Utilities.logInfo("FormActivity:onActivityResult", "photo multi capture empty result");
            }

        } else if (requestCode == Constants.FIELD_PHOTOPICKER_MULTI_EDIT_REQUEST_CODE) {
            Utilities.logInfo("FormActivity:onActivityResult", "photo multi edit has closed and we need to inspect result");

            // This result carries only the key; the edited photos are already held in the field,
            // so only a save is needed.
            if (data != null && data.getExtras() != null) {
                fieldKey = data.getExtras().getString("fieldKey");
                if (!Utilities.stringIsBlank(fieldKey)) {
                    field = mFields.get(fieldKey);
                    fieldType = "";
                    if (field != null) {
                        fieldType = field.getFieldType();
                    }
                    // that data is already saved, we just need to fire on a background thread to sync back to disk
                    new SaveFormInstanceTask(getApplicationContext()).execute();
                }
            } else {
                Utilities.logInfo("FormActivity:onActivityResult", "photo multi edit empty result");
            }

        } else if (requestCode == Constants.FIELD_PHOTOPICKER_REQUEST_CODE) {
            Utilities.logInfo("FormActivity:onActivityResult", "photo picker has closed and we need to inspect result");

            fieldKey = GlobalState.getInstance().pendingFieldKey;
            fieldValue = GlobalState.getInstance().pendingFieldValue;

            if (fieldKey != null) {
                if (!fieldKey.isEmpty()) {
                    // a list result is unwrapped to its first item
                    if (fieldValue instanceof ArrayList) {
                        try {
                            ArrayList<?> tmp = (ArrayList<?>) fieldValue;
                            if (tmp.size() > 0) {
                                fieldValue = tmp.get(0);
                            }
                        } catch (Exception e) {
                            Utilities.logException(e);
                        }
                    }

                    // needs to be added to the field
                    field = mFields.get(fieldKey);
                    if (field != null) {
                        field.setValue(fieldValue);
                        fieldType = field.getFieldType();
                    }

                    // that data is already saved, we just need to fire on a background thread to sync back to disk
                    new SaveFormInstanceTask(getApplicationContext()).execute();

                    // nullify now that processed
                    GlobalState.getInstance().pendingFieldKey = null;
                    GlobalState.getInstance().pendingFieldValue = null;
                }
            }

        } else if (requestCode == Constants.FIELD_VIDEOPICKER_REQUEST_CODE) {
            Utilities.logInfo("FormActivity:onActivityResult", "video picker has closed and we need to inspect result");

            fieldKey = GlobalState.getInstance().pendingFieldKey;
            fieldValue = GlobalState.getInstance().pendingFieldValue;

            if (fieldKey != null) {
                if (!fieldKey.isEmpty()) {
                    // needs to be added to the field
                    field = mFields.get(fieldKey);
                    if (field != null) {
                        field.setValue(fieldValue);
                        fieldType = field.getFieldType();
                    }

                    // that data is already saved, we just need to fire on a background thread to sync back to disk
                    new SaveFormInstanceTask(getApplicationContext()).execute();

                    // nullify now that processed
                    GlobalState.getInstance().pendingFieldKey = null;
                    GlobalState.getInstance().pendingFieldValue = null;
                }
            }

        }

        // based on the fieldKey, re-render
        if (!Utilities.stringIsBlank(fieldKey)) {
            // proceed

            if (field != null) {
                // need to pick up the timestamp and geo information
                if (fieldType.equals("LocationPicker")) {
                    if (field.isCaptureTimeStamp()) {
                        DateTime now = new DateTime();
                        // The timestamp is stored as Joda's ISO 8601 text in the device's default
                        // zone.
                        now = now.withZone(DateTimeZone.getDefault());
                        field.setTimestamp(now.toString());
                    }
                } else {
                    setTimeStampGeoLocation(field);
                }

                // perform calc, rules, triggers anyway!
                if (performRules) {
                    if (field.isUsedInCalc()) {
                        performCalculations(fieldKey);
                    }
                    if (field.isUsedInRule()) {
                        performAllRules(fieldKey);
                    }
                    if (field.hasTriggers()) {
                        ruleUtility.executeTrigger(field);
                    }
                    if (field.isUsedInFormRule()) {
                        performFormRules(field.getFieldKey());
                    }
                }
            }

            View fv = mFormFields.get(fieldKey);
            if (field != null) {
                // The instanceof check also skips keys that have no view in mFormFields.
                if (fv instanceof FieldRefreshListener) {
                    ((FieldRefreshListener) fv).render(field);
                }
            }
        }
        Utilities.logRemote("FormActivity", "onActivityResult() - fieldKey: " + fieldKey + " fieldType: " + fieldType + " requestCode: " + requestCode);
    }

    // user wants to see the form index to perform navigation tasks builds the data and calls for it to be
    // displayed
    public void btnIndexClicked(View v) {
        if (GlobalState.getInstance().currentForm != null) {
            showFormIndex(GlobalState.getInstance().currentForm.retrieveFormIndex());
        }
    }

    // user wants to see form validation items, this will perform a quick form wide validation
    // and report out the items
    public void btnValidationClicked(View v) {
        // An empty list shows the no-errors dialog instead of the validation list.
        ArrayList<ValidationItem> items = validateForm();
        if (items.size() > 0) {
            showValidationErrors(items);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("No Validation Errors");
            builder.setMessage("This form is valid and contains no validation errors.");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            // A dialog is shown only while the activity is not finishing, since showing one on a
            // finishing activity can fail.
            if (!isFinishing()) {
                builder.show();
            }
        }
    }

    // user wants to see the form rules with debug information or calc and rule scripts, depending on form
    // this will show the appropriate dialog and drill down into the appropriate view
    public void btnDebugClicked(View v) {
        // With rule debug items and at least one script, the chooser offers Form-Rules plus a
        // button for each script present.
        if (ruleUtility.getRuleDebugItems() != null && ruleUtility.getRuleDebugItems().size() > 0 && ((!Utilities.stringIsBlank(debugRuleScript) || !Utilities.stringIsBlank(debugCalcScript)))) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Set Up Debug");
            builder.setMessage("Choose which type of data to debug.  Depending on your form, you may only see one choice. " +
                    "Click outside the box to cancel");
            builder.setPositiveButton("Form-Rules", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    showRulesDebug(ruleUtility.getRuleDebugItems());
                }
            });
            if (!Utilities.stringIsBlank(debugCalcScript)) {
                builder.setNegativeButton("Calc-Scripts", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        showScriptDebug(debugCalcScript, "Calc");
                    }
                });
            }
            if (!Utilities.stringIsBlank(debugRuleScript)) {
                builder.setNeutralButton("Rule-Scripts", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        showScriptDebug(debugRuleScript, "Rule");
                    }
                });
            }
            if (!isFinishing()) {
                builder.show();
            }

        } else if (ruleUtility.getRuleDebugItems() != null && ruleUtility.getRuleDebugItems().size() > 0) {
            showRulesDebug(ruleUtility.getRuleDebugItems());
        } else if (!Utilities.stringIsBlank(debugRuleScript) || !Utilities.stringIsBlank(debugCalcScript)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Set Up Debug");
            builder.setMessage("Choose which type of data to debug. Depending on your form, you may only see one choice. " +
                    "Click outside the box to cancel");
            if (!Utilities.stringIsBlank(debugCalcScript)) {
                builder.setNegativeButton("Calc-Scripts", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        showScriptDebug(debugCalcScript, "Calc");
                    }
                });
            }
            if (!Utilities.stringIsBlank(debugRuleScript)) {
                builder.setNeutralButton("Rule-Scripts", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        showScriptDebug(debugRuleScript, "Rule");
                    }
                });
            }
            if (!isFinishing()) {
                builder.show();
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("No Debug Information Available");
            builder.setMessage("This form has no Form Rules, Variables or Scripts.");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            if (!isFinishing()) {
                builder.show();
            }
        }
    }

    // user wants to see the workflow comments that have been associated with this form
    // up to this point
    public void btnCommentsClicked(View v) {
        // mRenderingForm is a Boolean, so it must be set before any button is clicked or unboxing
        // throws.
        if (mRenderingForm) {
            Utilities.logInfo("comment button", "form is rendering no page change");
            return;
        }

        final Form form = GlobalState.getInstance().currentForm;
        // Comments are shown only when the workflow has at least one stage.
        if (form != null && form.getWorkflow() != null) {
            if (form.getWorkflow().getStages() != null && form.getWorkflow().getStages().size() > 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setAdapter(new WorkflowCommentsAdapter(this, R.layout.dialog_workflow_prior_comments, form.getWorkflow().getStages()), null);
                builder.setTitle("Prior Form Comments");
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                if (!isFinishing()) {
                    builder.show();
                }
            }
        }
    }

    //
    // form page increment / decrement button handlers
    // and support methods
    //

    // user wants to move to the previous page -- we save our work, set the new page and re-render 
    // all controls
    public void btnPrevClicked(View v) {
        // creatingForm is set before the rendering check.
        creatingForm = true;
        if (mRenderingForm) {
            Utilities.logInfo("prev button", "form is rendering no page change");
            return;
        }

        int i = mPageIndex;
        // The current zero-based index equals the one-based number of the previous page, so moving
        // back from index 2 logs "going to page 2".
        Utilities.logInfo("changing page", String.format("going to page %s of %s", i, mPageCount));

        // Index 0 is the first page, so there is no previous page to move to.
        if (i <= 0) {
            // this should never get called at the moment because the button would be hidden, but just in case
            Utilities.logInfo("prev button", "index is less than what we allow");
        } else {
            // save here then render the new page
            new SaveFormInstanceTask(getApplicationContext()).execute();
            mPageIndex--;
            renderForm();
            // The new page is shown from its top rather than at the old scroll offset.
            mFormScrollView.scrollTo(0, 0);
        }
        creatingForm = false;
    }

    // user wants to move to the next page -- we save our work, set the new page and re-render 
    // all controls
    public void btnNextClicked(View v) {
        creatingForm = true;
        if (mRenderingForm) {
            Utilities.logInfo("next button", "form is rendering no page change");
            return;
        }

        // The value is the one-based number of the target page: from index 0 it is 2, and with 3
        // pages it exceeds the count only from index 2, the last page.
        int i = mPageIndex + 2;
        Utilities.logInfo("changeing page", String.format("going to page %s of %s", i, mPageCount));

        if (i > mPageCount) {
            // this should never get called at the moment because the button would be hidden, but just in case
            Utilities.logInfo("next button", "index is greater than what we allow");
        } else {
            new SaveFormInstanceTask(getApplicationContext()).execute();
            mPageIndex++;
            renderForm();
            mFormScrollView.scrollTo(0, 0);
        }
        creatingForm = false;
    }

    // make sure the buttons look correct for the page, and if there are numerous pages
    // show them, otherwise hide them
    private void setButtonState() {
        if (mPageCount > 1) {
            // With more than one page, index 0 hides Prev and the last index hides Next.
            if (mPageIndex == 0) {
                // on the first page, no prev button
                mBtnPrev.setVisibility(View.GONE);
                mBtnNext.setVisibility(View.VISIBLE);

            } else if (mPageIndex + 1 >= mPageCount) {
                // if this is the last page, no next button
                mBtnPrev.setVisibility(View.VISIBLE);
                mBtnNext.setVisibility(View.GONE);

            } else {
                // if this is a middle page, both buttons
                mBtnPrev.setVisibility(View.VISIBLE);
                mBtnNext.setVisibility(View.VISIBLE);

            }
        } else {
            // A single-page form shows neither navigation button.
            mBtnPrev.setVisibility(View.GONE);
            mBtnNext.setVisibility(View.GONE);
        }
    }

    //
    // supporting methods
    //

    // for the the field key provided determine if there is another field on this page that
    // is being used as a filter to the field with the incoming field key
    private ArrayList<Field> getReferencedFilterFields(String fieldKey) {
        // Returns an empty list, never null, when nothing filters on the key.
        ArrayList<Field> list = new ArrayList<>();

        // Requires currentForm to be set and mPageIndex to be a valid index into its pages; only
        // fields of the current page are checked.
        Page page = GlobalState.getInstance().currentForm.getPage().get(mPageIndex);
        for (Section section : page.getSection()) {
            for (Field field : section.getField()) {
                if (field.getFieldFilterKey() != null) {
                    if (!field.getFieldFilterKey().isEmpty()) {
                        // The filter key is matched without regard to case.
                        if (field.getFieldFilterKey().equalsIgnoreCase(fieldKey)) {
                            list.add(field);
                        }
                    }
                }
            }
        }
        return list;
    }
}
