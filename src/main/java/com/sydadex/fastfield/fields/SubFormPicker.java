/*
 * Shows a form field that opens a subform editor and summarises the subform entries already stored
 * on the field. The constructor inflates the layout and wires the picker button. render then
 * applies the field's name and colours and picks one of two summary paths. Multi-entry fields with
 * a template take the override path, where the photoComment template shows a photo thumbnail and
 * comment from the first entry. All other fields go to setDisplayValue, which fills a display mask
 * from the first subform page, shows the entry count, or falls back to placeholder text. A click
 * starts a single- or multi-entry activity for result, passing the field key and, for single
 * entries, an item index that is also written into the shared GlobalState.
 */
package com.sydadex.fastfield.fields;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.sydadex.fastfield.R;
import com.sydadex.fastfield.SubFormActivity;
import com.sydadex.fastfield.SubFormMultiActivity;
import com.sydadex.fastfield.fieldmodels.DataSource;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.SubForm;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.Utilities;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubFormPicker extends LinearLayout implements FieldRefreshListener, FieldRuleListener {
	
	private Context mContext;
	private Field mField;
	private TextView mName;
	private TextView mSubFormValue;
	private ImageButton mSubFormPicker;

	/**
	 * The context must be an Activity, since the click handler casts it to start activities for
	 * result.
	 */
	public SubFormPicker(Context context, Field field){
        super(context);

        this.mContext = context;
        this.mField = field;
        initialize();
        render(this.mField);
    }
	
	private void initialize(){
		LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.field_subform_picker, this);
        
		mName = this.findViewById(R.id.name);
		mSubFormValue = this.findViewById(R.id.subformValue);
		mSubFormValue.setFocusable(true);
		mSubFormPicker = this.findViewById(R.id.subformPicker);
		mSubFormPicker.setColorFilter(ContextCompat.getColor(mContext, R.color.form_icons));

		// The button is disabled only when the whole form is read-only and there are no saved
		// entries; a read-only form that has entries keeps the button enabled so they can still be
		// opened.
		if((GlobalState.getInstance().currentForm.getReadonly()) &&
                ((mField.getSubformPages() == null) || (mField.getSubformPages().size() == 0))){
            mSubFormPicker.setFocusable(false);
            mSubFormPicker.setEnabled(false);
        }else{
            // enable picker
            mSubFormPicker.setFocusable(true);
            mSubFormPicker.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    Bundle bundle = new Bundle();
                    bundle.putString("fieldKey",mField.getFieldKey());

                    // Multi-entry fields open the list activity, which receives only the field
                    // key.
                    if(mField.getAllowMulti()){
                        Intent startActivity = new Intent(mContext, SubFormMultiActivity.class);
                        startActivity.putExtras(bundle);
                        ((Activity) mContext).startActivityForResult(startActivity, Constants.FIELD_SUBFORMPICKER_REQUEST_CODE);
                    }else{
                        // set the current subform index in the global state store
                        if((mField.getSubformPages() != null) && (mField.getSubformPages().size() > 0)){
                            // With a saved page, index 0 points the activity at the single
                            // existing entry; the same index goes into GlobalState so the bundle
                            // and the shared store agree.
                            bundle.putInt("itemIndex", 0);
                            GlobalState.getInstance().currentSubformIndex = 0;
                        }else{
                            // -1 marks that no saved page exists yet.
                            bundle.putInt("itemIndex", -1);
                            GlobalState.getInstance().currentSubformIndex = -1;
                        }
                        // The result comes back to the hosting Activity under
                        // FIELD_SUBFORMPICKER_REQUEST_CODE.
                        Intent startActivity = new Intent(mContext, SubFormActivity.class);
                        startActivity.putExtras(bundle);
                        ((Activity) mContext).startActivityForResult(startActivity, Constants.FIELD_SUBFORMPICKER_REQUEST_CODE);
                    }
                }
            });
        }
	}
	
	/**
	 * Replaces mField with the passed field before reading it, so a refresh can swap in a new
	 * Field instance. The field's getSubForm() must be non-null, because the template check below
	 * dereferences it.
	 */
	public void render(Field field){
		mField = field;
		
			String name = mField.getFieldName();
			// An empty name leaves whatever label text the layout already holds.
			if(name.length() > 0){
				mName.setText(name);
			}

            if(!Utilities.stringIsBlank(mField.getBgColor())){
                // Color.parseColor throws IllegalArgumentException on text it cannot read, so
                // BgColor and FontColor must hold valid colour strings such as #RRGGBB.
                setBackgroundColor(Color.parseColor(mField.getBgColor()));
            }else{
                setBackgroundColor(Color.parseColor(Utilities.defaultBackgroundColor()));
            }

            if (!Utilities.stringIsBlank(mField.getFontColor())){
                mName.setTextColor(Color.parseColor(mField.getFontColor()));
                mSubFormValue.setTextColor(Color.parseColor(mField.getFontColor()));
            }else{
                // Without a custom font colour only the label gets the default here; the value
                // text colour is set later by the display methods, black for entries and grey for
                // placeholders.
                mName.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
            }

			// display summary view of the subform entries unless template is being overriden such as 'photoComment'
            if(!Utilities.stringIsBlank(mField.getSubForm().getTemplate()) && mField.getAllowMulti()){
                setDisplayValueTemplateOverride();
            }else{
                setDisplayValue();
            }
	}

    /**
     * Resets the text, tint and icon to the generic state first, so a render with no usable entry
     * never keeps an earlier thumbnail or comment.
     */
    private void setDisplayValueTemplateOverride() {
        mSubFormValue.setText("(click to edit or view)");
        if(Utilities.stringIsBlank(mField.getFontColor())){
            mSubFormValue.setTextColor(Color.BLACK);
        }
        mSubFormPicker.setColorFilter(ContextCompat.getColor(mContext, R.color.form_icons));
        mSubFormPicker.setImageResource(R.drawable.form_subform);

        // Only the photoComment template gets a preview; other templates keep the generic text.
        // The stored value is read as a JSON array of entries, and only the first entry is shown.
        if(mField.getSubForm().getTemplate().equalsIgnoreCase("photoComment") &&
                (mField.getValue() != null)){
            try{
                JSONArray items = new JSONArray(String.valueOf(mField.getValue()));
                // An empty array makes getJSONObject(0) throw JSONException, which is logged below
                // and leaves the generic text in place.
                JSONObject item = items.getJSONObject(0);

                // check for photo thumb
                if(item.has("photo")){
                    Object value = item.get("photo");
                    if(value != null){
                        if(value instanceof JSONArray) {
                            JSONArray photos = (JSONArray)value;
                            if (photos.length() > 0) {
                                // show the thumb for first photo path
                                String photoPath = photos.getString(0);

                                // normalize the file extension to .jpg
                                photoPath = photoPath.replaceAll("(?i)\\.jpg$|(?i)\\.jpeg$|(?i)\\.png$", ".jpg");
                                // load the thumbnail image
                                Bitmap image = Utilities.loadImageByPath(GlobalState.getInstance().currentForm.mediaDirectory(), "/thumb_" + photoPath);
                                // Example: a path of IMG_1.PNG becomes IMG_1.jpg and loads as
                                // /thumb_IMG_1.jpg from the form's media directory; the regex
                                // ignores case and matches only at the end of the path. The tint
                                // is removed next so the photo shows in its own colours.
                                mSubFormPicker.setImageBitmap(image);
                                mSubFormPicker.setColorFilter(null);
                            }
                        }
                    }
                }
                // check for photo comment
                if(item.has("photo_comment")){
                    Object value = item.get("photo_comment");
                    if(value != null){
                        String photoComment = String.valueOf(value);
                        // The comment replaces the generic text; any non-null value is shown
                        // through String.valueOf.
                        mSubFormValue.setText(photoComment);
                    }
                }
            }catch(JSONException ex){
                // A parse failure is only logged, and any thumbnail or text set before the failure
                // stays on screen.
                Utilities.logException(ex);
                Utilities.logError("SubFormPicker","setDisplayValueTemplateOverride(), exception" + ex.getMessage());
            }
        }
    }

    /**
     * Chooses the summary text from three cases: a single-entry field with a value, a single-entry
     * field without one, and a multi-entry field. Each case sets a text colour only when the field
     * has no custom font colour, so the colour applied in render is not overwritten.
     */
    private void setDisplayValue() {
		if(!mField.getAllowMulti()){
            if(mField.getValue() != null){
				// check if display mask exists
                if((mField.getSubForm().getDisplayMask() != null) &&
                        !mField.getSubForm().getDisplayMask().isEmpty()){
                    try{
                        // Tracks whether any tag received a real value; if none did, the generic
                        // text is shown instead of a mask with its tags blanked out.
                        boolean substitutionOccurred = false;
                        String displayValue = "(click to edit or view)";

                        // the display mask is for the subform item at the first index.  Does a first item exist in the subform?
                        // Get object for subform index 0
                        if(mField.getSubformPages() != null &&
                                (mField.getSubformPages().size() > 0)){
                            // The mask comes from the subform definition, while the values come
                            // from the first saved page; only page 0 is ever summarised.
                            SubForm subForm = mField.getSubformPage(0);
                            SubForm subFormDef = mField.getSubForm();
                            if(subForm != null){
                                // got valid subform, now evaluate the display mask
                                displayValue = mField.getSubForm().getDisplayMask();
                                String mask = subFormDef.getDisplayMask();

                                // get a list of the field names marked in the mask area
                                List<String> tokens = new ArrayList<String>();
                                // The lazy group stops at the next $, so a mask such as $Name$ -
                                // $Qty$ yields the tokens Name and Qty; an empty $$ pair gives an
                                // empty token, which is skipped.
                                Pattern pattern = Pattern.compile("\\$(\\w*?)\\$"); // regex search for $ delimited values found in the mask string
                                Matcher matcher = pattern.matcher(mask);
                                while (matcher.find()){
                                    String token = matcher.group().replace("$","");
                                    if(token.length() > 0){
                                        tokens.add(token);
                                    }
                                }

                                // for each tag in the display mask, check for a matching field name in the subform item
                                for(String fieldName : tokens){
                                    // Each replace covers every occurrence of the tag, so a
                                    // repeated tag is filled on its first pass and later passes
                                    // find nothing. Worked example: with Name set to Bob and Qty
                                    // unset, $Name$ - $Qty$ becomes Bob - .
                                    Field field = subForm.getField(fieldName);
                                    if((field != null) && (field.getValue() != null)){
                                        Object value = field.getValue();

                                        // use this section to add special processing or cleanup of field values.
                                        // for example, dates will need to be parsed from utc to local time etc...
                                        if(field.getFieldType().equalsIgnoreCase("DatePicker")){
                                            // Date fields show the result of
                                            // DatePicker.getDateOrTime instead of the raw stored
                                            // value.
                                            value = DatePicker.getDateOrTime(field);
                                        }

                                        // Only the first list element is shown: a DataSource
                                        // contributes its getValue() text and a String is used as
                                        // is. An empty list, or an element of another type, leaves
                                        // the $tag$ text in the result.
                                        if(value instanceof ArrayList){
                                            ArrayList options = (ArrayList)value;

                                            // with multi/lists, only display first element in array
                                            if(options.size() > 0){
                                                Object option = options.get(0);

                                                if(option instanceof DataSource){
                                                    DataSource dataSource = (DataSource)option;
                                                    displayValue = displayValue.replace("$" + fieldName + "$", dataSource.getValue());
                                                    substitutionOccurred = true;
                                                }else if(option instanceof String){
                                                    displayValue = displayValue.replace("$" + fieldName + "$",  (String)option);
                                                    substitutionOccurred = true;
                                                }
                                            }
                                        }else{
                                            // build the string from the value, using it as a replacement for the tokenized field
                                            displayValue = displayValue.replace("$" + fieldName + "$", String.valueOf(value));
                                            substitutionOccurred = true;
                                        }
                                    }else{
                                        // no value, blank out the $tag$
                                        displayValue = displayValue.replace("$" + fieldName + "$", "");
                                    }
                                }
                            }
                        }

                        if(substitutionOccurred){
                            mSubFormValue.setText(displayValue);
                            if(Utilities.stringIsBlank(mField.getFontColor())){
                                mSubFormValue.setTextColor(Color.BLACK);
                            }

                        }else{
                            mSubFormValue.setText("(click to edit or view)");
                            if(Utilities.stringIsBlank(mField.getFontColor())){
                                mSubFormValue.setTextColor(Color.BLACK);
                            }
                        }
                    }catch(Exception ex){
                        // Any exception while building the text is logged, and the value text
                        // keeps whatever it showed before.
                        Utilities.logException(ex);
                        Utilities.logError("SubFormPicker","setDisplayValue(), exception" + ex.getMessage());
                    }
                }else{
                    // no display mask, show generic subform text
                    if(Utilities.stringIsBlank(mField.getPlaceholderText())){
                        mSubFormValue.setText("(click to edit or view)");
                    }else{
                        mSubFormValue.setText(mField.getPlaceholderText());
                    }
                    if(Utilities.stringIsBlank(mField.getFontColor())){
                        mSubFormValue.setTextColor(Color.BLACK);
                    }
                }
			}else{
				// No saved value: the placeholder or the add prompt is shown, in grey when no font
				// colour is set.
				if(Utilities.stringIsBlank(mField.getPlaceholderText())){
					mSubFormValue.setText("(click to add subform)");
				}else{
					mSubFormValue.setText(mField.getPlaceholderText());
				}				
                if(Utilities.stringIsBlank(mField.getFontColor())){
                    mSubFormValue.setTextColor(Color.GRAY);
                }
			}
		}else{
			// display multiform summary
            if((mField.getSubformPages() != null) && mField.getSubformPages().size() > 0){
				// Multi-entry fields show the number of saved pages, for example 3 for three
				// entries, in orange.
				mSubFormValue.setText(String.valueOf(mField.getSubformPages().size()));
                if(Utilities.stringIsBlank(mField.getFontColor())){
                    mSubFormValue.setTextColor(ContextCompat.getColor(mContext, android.R.color.holo_orange_dark));
                }
			}else{
				if(Utilities.stringIsBlank(mField.getPlaceholderText())){
					mSubFormValue.setText("(click to add subforms)");
				}else{
					mSubFormValue.setText(mField.getPlaceholderText());
				}
                if(Utilities.stringIsBlank(mField.getFontColor())){
                    mSubFormValue.setTextColor(Color.GRAY);
                }
			}			
		}
		
		// The label is hidden or shown again to match the field on every render.
		if (mField.getLabelHidden()){
			mName.setVisibility(View.GONE);
		}else{
			mName.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Takes a Boolean, so it overloads View.setEnabled(boolean) rather than overriding it. It
	 * toggles only the picker button, and a null argument throws NullPointerException on unboxing.
	 */
	public void setEnabled(Boolean enabled){
		mSubFormPicker.setEnabled(enabled);
		// notes: in this design, the entire field is not touchable/clickable.  Only the mSubFormPicker button is...
	}
	
	public void clearValue(){
		// do nothing
	}
}
