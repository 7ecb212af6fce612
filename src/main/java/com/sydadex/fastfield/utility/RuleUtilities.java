/*
 * Evaluates a form's skip logic and applies the results to field and section models and their
 * Android views. Field triggers go through executeTrigger or executeAlertTrigger, which turn the
 * field's value into a string list, test it with conditionCheck, and then run actions through
 * performAction or collect alerts. Form rules and variables run condition blocks in order:
 * evaluateCondition compares a field with the condition's values by field type, and the winning
 * block runs actions or a variable function whose result is stored in a field. Each rule and
 * variable has an executed flag so a pass computes it once, and resetAllFormRules clears those
 * flags before a new pass. In DEV_MODE the debug list must exist first, via resetAllFormRules or
 * setRuleDebugItems, because addRuleDebugItem appends to it without a null check.
 */
package com.sydadex.fastfield.utility;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.sydadex.fastfield.data.RuleDebugItem;
import com.sydadex.fastfield.fieldmodels.Alert;
import com.sydadex.fastfield.fieldmodels.DataSource;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.fieldmodels.FormRule;
import com.sydadex.fastfield.fieldmodels.Page;
import com.sydadex.fastfield.fieldmodels.Section;
import com.sydadex.fastfield.fieldmodels.SubForm;
import com.sydadex.fastfield.fieldmodels.Trigger;
import com.sydadex.fastfield.fieldmodels.Variable;
import com.sydadex.fastfield.fields.FieldRefreshFilterListener;
import com.sydadex.fastfield.fields.FieldRefreshListener;
import com.sydadex.fastfield.fields.FieldRuleListener;
import com.sydadex.fastfield.rules.Action;
import com.sydadex.fastfield.rules.Condition;
import com.sydadex.fastfield.rules.ConditionBlock;
import com.sydadex.fastfield.variables.VariableConditionBlock;
import com.sydadex.fastfield.variables.VariableFunction;
import com.sydadex.fastfield.variables.VariableParameter;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Hours;
import org.joda.time.Minutes;
import org.joda.time.Months;
import org.joda.time.Years;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RuleUtilities {

    /**
     * Set false when a rule or variable run starts and true once one of its blocks matches. Later
     * debug items carry it as their true/false flag, so the debug list shows whether a block had
     * matched when each function or action line was written.
     */
    boolean success = false;
    /**
     * Views keyed by field or section key. A key with a view here counts as on screen, and that
     * decides whether an action updates a view or only the model.
     */
    private LinkedHashMap<String, View> mFormFields;
    /**
     * Field models keyed by field key. Variable results and form rule results are also stored
     * here, under the variable or rule name, and text functions read the fields keyed
     * CURRENT_USER_VAR and stage_var.
     */
    private LinkedHashMap<String, Field> mFields;
    /**
     * Sections keyed by section key. An action target found here is handled as a section, and
     * getReferencedFilterFields scans these sections' fields.
     */
    private LinkedHashMap<String, Section> mSections;
    /**
     * Maps a variable name to the names of variables that runVariable reruns, through
     * runVariableByName, after it computes that variable.
     */
    private LinkedHashMap<String, ArrayList<String>> mAssociatedRules;
    /**
     * Maps a variable name to the keys of fields that receive its result in updateVariableFields.
     */
    private LinkedHashMap<String, ArrayList<String>> mVariablesConnectedToFields;

    // Load on demand
    private LinkedHashMap<String, ArrayList<Field>> mReferencedFilterFields;

    /**
     * Fields whose triggers performAllTriggers runs, in list order.
     */
    private ArrayList<Field> mTriggers;
    /**
     * Form rules run by runAllFormRules, runFormRuleByName and getFormRuleResult, each matched by
     * name ignoring case.
     */
    private ArrayList<FormRule> mRules;
    /**
     * Variables run by runAllVariables and runVariableByName; their results go into the fields
     * named after them.
     */
    private ArrayList<Variable> mVariables;

    /**
     * Debug trail of one evaluation pass. It is null until resetAllFormRules or setRuleDebugItems
     * supplies a list, and entries are added only when Constants.DEV_MODE is on.
     */
    private ArrayList<RuleDebugItem> ruleDebugItems;


    // Rules
    public static final String MATCH_TYPE_ALWAYS = "always";
    /**
     * Block match types: "always" runs the block without testing conditions, "all" stops at the
     * first false condition, and "any" stops at the first true one.
     */
    public static final String MATCH_TYPE_ALL = "all";
    public static final String MATCH_TYPE_ANY = "any";

    // Condition Eval Types
    public static final String EQUALS = "eq";
    /**
     * Eval codes come in pairs: the stored code (for example "eq") and the text shown in debug
     * lines (for example "=="), linked by getFunctionReadable. The v-prefixed codes take the
     * comparison value from another field, named by the condition's first value.
     */
    public static final String EQ = "==";
    public static final String VAR_EQUALS = "veq";
    public static final String VAR_NOT_EQUAL = "vne";
    public static final String VEQ = "==";
    public static final String VNE = "!=";
    public static final String NOT_EQUAL = "ne";
    public static final String NE = "!=";
    /**
     * For the value and list checks the HAS_* names hold the stored codes, such as "notnull" and
     * "all", and the other names hold the display text.
     */
    public static final String NOTNULL = "HAS VALUE";
    public static final String HAS_VALUE = "notnull";
    public static final String CONTAINS = "in";
    public static final String VAR_CONTAINS = "vin";
    public static final String IN = "CONTAINS";
    public static final String VIN = "CONTAINS";
    public static final String DOES_NOT_CONTAIN = "nin";
    public static final String VAR_DOES_NOT_CONTAIN = "vnin";
    public static final String NIN = "DOES NOT CONTAIN";
    public static final String VNIN = "DOES NOT CONTAIN";
    public static final String GREATER_THAN = "gt";
    public static final String VAR_GREATER_THAN = "vgt";
    public static final String GT = ">";
    public static final String VGT = ">";
    public static final String GREATER_THAN_OR_EQUAL = "ge";
    public static final String VAR_GREATER_THAN_OR_EQUAL = "vge";
    public static final String GE = ">=";
    public static final String VGE = ">=";
    public static final String LESS_THAN = "lt";
    public static final String VAR_LESS_THAN = "vlt";
    public static final String LT = "<";
    public static final String VLT = "<";
    public static final String LESS_THAN_OR_EQUAL = "le";
    public static final String VAR_LESS_THAN_OR_EQUAL = "vle";
    public static final String LE = "<=";
    public static final String VLE = "<=";
    public static final String ALL = "HAS ALL OF";
    public static final String HAS_ALL_OF = "all";
    public static final String NONE = "HAS NONE OF";
    public static final String HAS_NONE_OF = "none";
    public static final String ONE = "HAS ANY ONE OF";
    public static final String HAS_ANY_ONE_OF = "one";

    // Variable function types
    public static final String ABSOLUTE_NUMBER = "AbsoluteNumber";
    /**
     * Function type names matched in the per-data-type handlers called from executeFunction; a
     * name is only meaningful for the data types whose handler lists it.
     */
    public static final String ROUND_NUMBER = "RoundNumber";
    public static final String ADD_NUMBERS = "AddNumbers";
    public static final String SUBTRACT_NUMBERS = "SubtractNumbers";
    public static final String DIVIDE_NUMBERS = "DivideNumbers";
    public static final String MULTIPLY_NUMBERS = "MultiplyNumbers";
    public static final String YES_NO_NA_SCORE = "YesNoNAScore";
    public static final String LIST_SCORE = "ListScore";
    public static final String CURRENT_DAY = "CurrentDay";
    public static final String CURRENT_MONTH = "CurrentMonth";
    public static final String CURRENT_YEAR = "CurrentYear";
    public static final String CURRENT_DATE = "CurrentDate";
    public static final String CURRENT_USER = "CurrentUser";
    public static final String CURRENT_STAGE = "CurrentStage";
    public static final String DATE_DIFF_IN_DAYS = "DateDiffInDays";
    public static final String DATE_DIFF_IN_MONTHS = "DateDiffInMonths";
    public static final String DATE_DIFF_IN_YEARS = "DateDiffInYears";
    public static final String DATE_DIFF_IN_HOURS = "DateDiffInHours";
    public static final String DATE_DIFF_IN_MINUTES = "DateDiffInMinutes";
    public static final String DAY = "Day";
    public static final String MONTH = "Month";
    public static final String YEAR = "Year";
    public static final String ADD_DAYS_TO_DATE = "AddDaysToDate";
    public static final String ADD_MONTHS_TO_DATE = "AddMonthsToDate";
    public static final String ADD_YEARS_TO_DATE = "AddYearsToDate";
    public static final String ADD_HOURS_TO_DATE = "AddHoursToDate";
    public static final String ADD_MINUTES_TO_DATE = "AddMinutesToDate";
    public static final String CONCATENATE_FIELDS = "ConcatenateFields";
    public static final String SET_VALUE = "SetValue";
    public static final String LIST_CONTAINS_VALUE = "ListContainsValue";

    // Alert Indicators - Tokens
    public static final String BG_COLOR = "bgcolor#";
    /**
     * Tokens searched for inside an action string. The color is taken from the first '#' onward,
     * so "bgcolor#336699" stores "#336699".
     */
    public static final String FONT_COLOR = "fontcolor#";


    // Condition Data Types
    public static final String NUMERIC = "numeric";
    /**
     * Variable data types. executeFunction switches on these exact strings, so the case must
     * match.
     */
    public static final String DATE = "date";
    public static final String BOOLEAN = "boolean";
    public static final String TEXT = "alphanumeric";

    /**
     * Action names used by performAction and performFormRuleAction. Most are compared ignoring
     * case, while the color, alert and label tokens are found with a case-sensitive contains.
     */
    public static final String CLEAR_COLOR = "clearColor";
    public static final String SET_COLOR = "setColor";
    public static final String SET_ALERT = "setalert";
    public static final String CLEAR_ALERT = "clearalert";
    public static final String LABEL_TEXT = "labeltext";
    public static final String HIDE = "HIDE";
    public static final String HIDDEN = "hidden";
    public static final String SHOW = "show";
    public static final String VISIBLE = "visible";
    public static final String ENABLED = "enabled";
    public static final String DISABLED = "disabled";
    public static final String ENABLE = "enable";
    public static final String DISABLE = "disable";
    public static final String REQUIRED = "required";
    public static final String NOT_REQUIRED = "notrequired";
    public static final String SECTION_HIDDEN = "sectionhidden";
    public static final String SECTION_VISIBLE = "sectionvisible";
    public static final String RESET_BG_COLOR = "resetbgcolor";
    public static final String RESET_FONT_COLOR = "resetfontcolor";
    public static final String HIDE_ON_REPORT = "hideonreport";
    public static final String SHOW_ON_REPORT = "showonreport";

    /**
     * Paired actions for form rules: executeActions turns each into its first half when the block
     * matched and its second half when it did not.
     */
    public static final String HIDE_ELSE_SHOW = "hideelseshow";
    public static final String SHOW_ELSE_HIDE = "showelsehide";
    public static final String ENABLE_ELSE_DISABLE = "enableelsedisable";
    public static final String DISABLE_ELSE_ENABLE = "disableelseenable";
    public static final String REQUIRED_ELSE_NOT_REQUIRED = "requiredelsenotrequired";
    public static final String NOTREQUIRED_ELSE_REQUIRED = "notrequiredelserequired";


    // General tokens
    public static final String ADD_ALERT = "addalert";

    /**
     * Leaves every map and list null, so instance methods that read them fail until setFields,
     * setSections or the full constructor supply them; the static helpers need no state.
     */
    public RuleUtilities() {

    }

    /**
     * Keeps the caller's maps and lists by reference, so rule actions change the same Field and
     * Section objects the caller holds, and getReferencedFilterFields adds computed entries into
     * referencedFilterFields.
     */
    public RuleUtilities(LinkedHashMap<String, View> formFields,
                         LinkedHashMap<String, Field> fields,
                         LinkedHashMap<String, Section> sections,
                         ArrayList<Field> triggers,
                         LinkedHashMap<String, ArrayList<String>> associatedRules,
                         ArrayList<FormRule> rules,
                         ArrayList<Variable> variables,
                         LinkedHashMap<String, ArrayList<String>> variablesConnectedToFields,
                         LinkedHashMap<String, ArrayList<Field>> referencedFilterFields) {

        this.mFormFields = formFields;
        this.mFields = fields;
        this.mSections = sections;
        this.mReferencedFilterFields = referencedFilterFields;
        this.mTriggers = triggers;
        this.mAssociatedRules = associatedRules;
        this.mRules = rules;
        this.mVariables = variables;
        this.mVariablesConnectedToFields = variablesConnectedToFields;
    }




    /**
     * Runs every field in mTriggers through executeTrigger, but only when render is true. Triggers
     * run in list order, so a later trigger can undo an action an earlier one applied to the same
     * target.
     */
    public void performAllTriggers(boolean render) {
        if (render) {
            Utilities.logInfo("RuleUtilities", "performAllTriggers");

            for (Field field : mTriggers) {
                executeTrigger(field);
            }

        }
    }

    /**
     * Starts a fresh pass: a new empty debug list, and the executed flag cleared on every rule and
     * variable so that runAllFormRules and runAllVariables compute them again instead of returning
     * stored results.
     */
    public void resetAllFormRules() {
        ruleDebugItems = new ArrayList<RuleDebugItem>();

        if (mRules != null) {
            for (FormRule rule : mRules) {
                rule.setExecuted(false);
            }
        }

        if (mVariables != null) {
            for (Variable variable : mVariables) {
                variable.setExecuted(false);
            }
        }
    }

    /**
     * The same reset limited to a subform's own rules and variables. The debug list is replaced
     * even when subForm is null.
     */
    public void resetAllFormRules(SubForm subForm) {
        ruleDebugItems = new ArrayList<RuleDebugItem>();

        if(subForm != null){
            if (subForm.getRules() != null) {
                for (FormRule rule : subForm.getRules()) {
                    rule.setExecuted(false);
                }
            }

            if (subForm.getVariables() != null) {
                for (Variable variable : subForm.getVariables()) {
                    variable.setExecuted(false);
                }
            }
        }
    }

	/**
	 * Runs one field's triggers when render is true. executeTrigger loops over getTriggers()
	 * without a null check, so the hasTriggers test gates the call.
	 */
	public void performTrigger(Field field, boolean render) {
        if (render) {
            if(field.hasTriggers()) {
                executeTrigger(field);
            }
		}
	}

	/**
	 * Walks every page, section and field of the form and collects alerts into alertResults. A
	 * SubFormPicker field is searched inside: for each subform section, the fields of its repeated
	 * copies are checked first and then the section's own fields. Other fields are checked only
	 * when they report triggers. An exception stops the walk and is logged, and alerts added
	 * before it stay in the list.
	 */
	public void performAllAlertTriggers(Form form,ArrayList<Alert> alertResults){
		try{
			for (Page page : form.getPage()) {
				for (Section section : page.getSection()) {
					for (Field field : section.getField()) {
						if (field.getFieldType().equalsIgnoreCase("SubFormPicker")) {

							SubForm subForm = field.getSubForm();   // Field level SubForms.

							// Subform fields reach executeAlertTrigger without a hasTriggers
							// check; that method skips a field whose trigger list is null.
							for (Section subFormSection : subForm.getSection()) {
								if (subFormSection.isRepeatable() && subFormSection.getRepeatingSections() != null) {
									for (Section repeatedSections : subFormSection.getRepeatingSections()) {
										for (Field repeatedFields : repeatedSections.getField()) {
											executeAlertTrigger(repeatedFields,alertResults);
										}
									}
								}
								for (Field sfField : subFormSection.getField()) {
									executeAlertTrigger(sfField,alertResults);
								}
							}
						} else if(field.hasTriggers()) {
							executeAlertTrigger(field,alertResults);
						}
					}
				}
			}
		}catch(Exception e){
			Utilities.logError("RuleUtilities", "performAllAlertTriggers() : Exception = " + e.getMessage());
		}
	}

	/**
	 * Adds a trigger's alerts when its action is addalert and the field's value matches it. The
	 * value becomes a list of strings: a String, Boolean, Double or Integer gives a one-item list,
	 * and a list of DataSource items is converted by DataSource.getValuesAsList. That list is
	 * tested with conditionCheck. A null value, a hidden field or an empty list adds nothing. A
	 * value of any other type logs and returns, which also skips the field's remaining triggers.
	 * Exceptions are logged with the field key.
	 */
	public void executeAlertTrigger(Field field,ArrayList<Alert> alertResults){
		Object value = field.getValue();

		try {
			if(field.getTriggers() != null) {
				for (Trigger trigger : field.getTriggers()) {
					if (trigger != null && trigger.getValues() != null) {
						// Triggers with other actions are left to executeTrigger, which applies
						// them to targets.
						if (trigger.getAction().equalsIgnoreCase(ADD_ALERT)) {
							if (value != null && !field.getHidden()) {
								Boolean conditionResult = false;

								if (value instanceof ArrayList) {
									if (((ArrayList<?>) value).size() > 0) {

										ArrayList<String> mValue = null;

										// The first element's type decides how the whole list is
										// read. If it is neither String nor DataSource, mValue
										// stays null: conditionCheck then finds no values, which
										// makes notequals and notcontains true and containsany and
										// equals false.
										if (((ArrayList<?>) value).get(0) instanceof String) {
											mValue = (ArrayList<String>) value;
										} else if (((ArrayList<?>) value).get(0) instanceof DataSource) {
											mValue = DataSource.getValuesAsList((ArrayList<DataSource>) value);
										}
										conditionResult = conditionCheck(mValue, trigger);
									}
								} else if (value instanceof Boolean) {
									ArrayList<String> mValue = new ArrayList<String>();
									mValue.add(value.toString());
									conditionResult = conditionCheck(mValue, trigger);
								} else if (value instanceof String) {
									ArrayList<String> mValue = new ArrayList<String>();
									mValue.add(((String) value));
									conditionResult = conditionCheck(mValue, trigger);
								} else if (value instanceof Double) {
									ArrayList<String> mValue = new ArrayList<String>();
									mValue.add(value.toString());
									conditionResult = conditionCheck(mValue, trigger);
								} else if (value instanceof Integer) {
									ArrayList<String> mValue = new ArrayList<String>();
									mValue.add(value.toString());
									conditionResult = conditionCheck(mValue, trigger);
								} else {
									Utilities.logError("RuleUtilities", "executeAlertTrigger() : Error determining input data type");
									return;
								}

								// Each alert of a matching trigger is passed to
								// Form.addAlertResult. Nothing is removed here when a trigger does
								// not match.
								if (conditionResult) {
									for (Alert alertAction : trigger.getActionAlerts()) {
										Form.addAlertResult(alertResults, alertAction);
									}
								}
							}
						}
					}
				}
			}
		}catch(Exception e){
			Utilities.logError("RuleUtilities", "executeAlertTrigger() : Field = " + field.getFieldKey() + " Exception = " + e.getMessage());
		}
	}
            
    /**
     * Applies each trigger's action, or its else-action, to the trigger's target keys, based on
     * the field's current value. The value becomes a string list as in executeAlertTrigger and is
     * tested with conditionCheck: true runs getAction, and false runs getElseAction when one is
     * set. A notequals trigger also runs its action on a null value or an empty list, since the
     * field then holds none of the listed values. A hidden field, or a null value under any other
     * condition, takes the else-action.
     */
    public void executeTrigger(Field field) {
        Object value = field.getValue();

        for (Trigger trigger : field.getTriggers()) {
            Boolean conditionResult = false;

            if (trigger != null && trigger.getValues() != null) {

                // Run Trigger if there is a value to compare
                if (value != null && !field.getHidden()) {

                    // Example: value ["A", "B"] with condition containsany and trigger values
                    // ["b"] matches ignoring case, so the action runs on the targets.
                    if (value instanceof ArrayList) {
                        if (((ArrayList<?>) value).size() > 0) {

                            ArrayList<String> mValue = null;

                            if (((ArrayList<?>) value).get(0) instanceof String) {
                                mValue = (ArrayList<String>) value;
                            } else if(((ArrayList<?>) value).get(0) instanceof DataSource) {
                                mValue = DataSource.getValuesAsList((ArrayList<DataSource>) value);
                            }
                            conditionResult = conditionCheck(mValue, trigger);
                        } else  if (trigger.getCondition().equalsIgnoreCase("notequals")) {
                             conditionResult = true;
                        }
                    } else if (value instanceof Boolean) {
                        ArrayList<String> mValue = new ArrayList<String>();
                        mValue.add(value.toString());
                        conditionResult = conditionCheck(mValue, trigger);
                    } else if (value instanceof String) {
                        ArrayList<String> mValue = new ArrayList<String>();
                        mValue.add(((String) value));
                        conditionResult = conditionCheck(mValue, trigger);
                    } else if (value instanceof Double) {
                        ArrayList<String> mValue = new ArrayList<String>();
                        mValue.add(value.toString());
                        conditionResult = conditionCheck(mValue, trigger);
                    } else if (value instanceof Integer) {
                        ArrayList<String> mValue = new ArrayList<String>();
                        mValue.add(value.toString());
                        conditionResult = conditionCheck(mValue, trigger);
                    } else {
                        Utilities.logError("RuleUtilities", "executeTrigger() : Error determining input data type");
                        return;
                    }

                    if (conditionResult) {
                        performAction(trigger.getTargetKeys(), trigger.getAction());
                    } else {
                        // Do Else if needed
                        if(trigger.getElseAction()!= null && trigger.getElseAction().length() > 0) {
                            performAction(trigger.getTargetKeys(),trigger.getElseAction());
                        }
                    }

                } else if (value == null && !field.getHidden() && trigger.getCondition().equalsIgnoreCase("notequals")) {
                    performAction(trigger.getTargetKeys(), trigger.getAction());
                } else {
                    // Do Else if needed
                    if(trigger.getElseAction()!= null && trigger.getElseAction().length() > 0) {
                        performAction(trigger.getTargetKeys(),trigger.getElseAction());
                    }
                }
            }
        }
    }

    /**
     * Compares the field's values with trigger.getValues(), ignoring case. containsall is true
     * when every trigger value is found, notequals and notcontains are true when none is found,
     * and containsany and equals are true when any field value matches any trigger value. Example:
     * values ["Red", "Blue"] against trigger values ["blue", "green"] give containsall false,
     * notequals false and containsany true. An unknown or null condition logs and returns false.
     */
    public boolean conditionCheck(ArrayList<String> valueToCheck, Trigger trigger) {
        boolean conditionResult = false;

        if (trigger.getCondition() != null) {

            // Returns false at the first trigger value that is not found. A null valueToCheck
            // finds nothing, so the result is false unless the trigger lists no values, in which
            // case the loop does not run and the result is true.
            if (trigger.getCondition().equalsIgnoreCase("containsall")) {
                for (String val : trigger.getValues()) {
                    boolean valueFound = false;
                    if (valueToCheck != null) {
                        for (String compareVal : valueToCheck) {
                            if (compareVal.equalsIgnoreCase(val)) {
                                valueFound = true;
                                break;
                            }
                        }
                    }
                    if (!valueFound) {
                        return false;
                    }
                }
                conditionResult = true;
            } else if (trigger.getCondition().equalsIgnoreCase("notequals") || trigger.getCondition().equalsIgnoreCase("notcontains")) {
                // Condition true if the valueToCheck does not contain any values in the list
                for (String val : trigger.getValues()) {
                    boolean valueFound = false;
                    if (valueToCheck != null) {
                        for (String compareVal : valueToCheck) {
                            if (compareVal.equalsIgnoreCase(val)) {
                                valueFound = true;
                                break;
                            }
                        }
                    }
                    if (valueFound) {
                        return false;
                    }
                }
                // Reached only when no trigger value was found, which includes a null valueToCheck
                // or a trigger with no values.
                conditionResult = true;
            } else if (trigger.getCondition().equalsIgnoreCase("containsany") || trigger.getCondition().equalsIgnoreCase("equals")) {

                // Condition true if the field value contains any of the values in the list
                if (valueToCheck != null) {
                    // The first match returns true at once. Without a match, or with a null list,
                    // the result stays false.
                    for (String compareVal : valueToCheck) {
                        for (String triggerVals : trigger.getValues()) {
                            if (compareVal != null && compareVal.equalsIgnoreCase(triggerVals)) {
                                return true;
                            }
                        }
                    }
                } else {
                    conditionResult = false;
                }
            } else {
                Utilities.logError("RuleUtilities", "conditionCheck() : Condition not found = " + trigger.getCondition());
            }
        } else {
            Utilities.logError("RuleUtilities", "conditionCheck() : Condition null ");
        }
        return conditionResult;
    }

    /**
     * Parses an action string made of target:action pairs separated by '|' and applies each pair
     * through performAction. Example: "fieldA:hide|sec1:show" hides fieldA and shows sec1. A blank
     * string or "nan" in any case does nothing, and a piece without ':' is logged as an invalid
     * rule and skipped.
     */
    public void performRuleAction(String action) {

        if( Utilities.stringIsBlank(action) == false && action.equalsIgnoreCase("nan") == false ) {
            String[] fieldMethodArray = null;

            if (action.length() == 0) {
                // Nothing to perform
                return;

            } else if (action.contains("|")) {
                // If there is more than one fieldMethod combination then split it into an array
                fieldMethodArray = action.split("\\|");
            } else {
                // If there is only one fieldMethod combination then insert only the first index in the array
                fieldMethodArray = new String[]{action};
            }

            // Each piece splits on ':' into target and action, and any further parts are dropped:
            // "a:hide:x" applies hide to a.
            for (String fieldMethod : fieldMethodArray) {
                // split the fieldMethod combination into a separate array
                String[] fieldMethodSplit = fieldMethod.split(":");

                // If action not empty and fieldMethod is just 1 length then that means they only defined the field but no action. So write a log to the console. 
                if (fieldMethodSplit.length > 1) {
                    performAction(fieldMethodSplit[0], fieldMethodSplit[1]);
                } else {
                    Utilities.logError("performRuleAction", "========================== INVALID RULE ==================================");
                    Utilities.logError("performRuleAction", action);
                    Utilities.logError("performRuleAction", "========================== INVALID RULE ==================================");
                }
            }
        }
    }
    
    /**
     * Applies one action to one target key. The key is a section when mSections has it, and on
     * screen when mFormFields has a view for it. On screen, sections take hide, show, enable,
     * disable, required, not required and colors, and fields also take colors, alerts, label text
     * and report visibility, updating model and view. Off screen, sections take only hide and
     * show, and fields only get their hidden, required, enabled and report flags set, with no
     * rendering. Unknown actions are logged.
     */
    public void performAction(String fieldName, String fieldMethod) {

        Section section = mSections.get(fieldName);
        boolean isSection = false;
        if (section != null) {
            isSection = true;
        }

        View view = mFormFields.get(fieldName);
        if (view != null) {
            // Apply to the Field in the UI
            if (isSection) {
                // A section hide accepts "sectionhidden", "hidden" or "HIDE", ignoring case; show
                // accepts the matching three visible forms.
                if (SECTION_HIDDEN.equalsIgnoreCase(fieldMethod) || HIDDEN.equalsIgnoreCase(fieldMethod)|| HIDE.equalsIgnoreCase(fieldMethod)) {
                    hideSectionFields(section, view);
                } else if (SECTION_VISIBLE.equalsIgnoreCase(fieldMethod) ||  VISIBLE.equalsIgnoreCase(fieldMethod) || SHOW.equalsIgnoreCase(fieldMethod)) {
                    showSectionFields(section, view);
                } else if (ENABLED.equalsIgnoreCase(fieldMethod) || ENABLE.equalsIgnoreCase(fieldMethod)) {
                    enableSectionFields(section);
                } else if (DISABLE.equalsIgnoreCase(fieldMethod) || DISABLED.equalsIgnoreCase(fieldMethod)) {
                    disableSectionFields(section);
                } else if (REQUIRED.equalsIgnoreCase(fieldMethod)) {
                    requiredSectionFields(section);
                } else if (NOT_REQUIRED.equalsIgnoreCase(fieldMethod)) {
                    notRequiredSectionFields(section);
                } else if(SET_COLOR.equalsIgnoreCase(fieldMethod) || fieldMethod.contains(SET_COLOR) || CLEAR_COLOR.equalsIgnoreCase(fieldMethod)) {
                    setSectionColor(fieldName,fieldMethod);
                } else {
                    Log.i("RuleUtilities", "performAction : unknown action: " + fieldMethod);
                }
            } else {
                if (HIDDEN.equalsIgnoreCase(fieldMethod) || HIDE.equalsIgnoreCase(fieldMethod)) {
                    hideField(fieldName, view);
                } else if (VISIBLE.equalsIgnoreCase(fieldMethod) || SHOW.equalsIgnoreCase(fieldMethod)) {
                    showField(fieldName, view);
                } else if (REQUIRED.equalsIgnoreCase(fieldMethod)) {
                    requiredField(fieldName, view);
                } else if (NOT_REQUIRED.equalsIgnoreCase(fieldMethod)) {
                    notRequiredField(fieldName, view);
                } else if (ENABLED.equalsIgnoreCase(fieldMethod) || ENABLE.equalsIgnoreCase(fieldMethod)) {
                    enableField(fieldName, view);
                } else if (DISABLE.equalsIgnoreCase(fieldMethod) || DISABLED.equalsIgnoreCase(fieldMethod)) {
                    disableField(fieldName, view);
                } else if (RESET_BG_COLOR.equalsIgnoreCase(fieldMethod)) {
                    bgColor(fieldName, "", view);
                } else if (RESET_FONT_COLOR.equalsIgnoreCase(fieldMethod)) {
                    fontColor(fieldName, "", view);
                } else if (fieldMethod.contains(BG_COLOR)) {
                    bgColor(fieldName, fieldMethod, view);
                } else if (fieldMethod.contains(FONT_COLOR)) {
                    fontColor(fieldName, fieldMethod, view);
                } else if(fieldMethod.contains(SET_ALERT)){
                    setAlert(fieldName, fieldMethod, view);
                } else if (CLEAR_ALERT.equalsIgnoreCase(fieldMethod)){
                    setAlert(fieldName, "#NONE", view);
                } else if (fieldMethod.contains(LABEL_TEXT)) {
                    setLabelText(fieldName, fieldMethod, view);
                } else if(fieldMethod.toLowerCase().contains(HIDE_ON_REPORT.toLowerCase())) {
                    hideOnReport(fieldName, fieldMethod);
                } else if(fieldMethod.toLowerCase().contains(SHOW_ON_REPORT.toLowerCase())) {
                    showOnReport(fieldName);
                } else {
                    Log.i("RuleUtilities", "performAction : unknown action: " + fieldMethod);
                } 
			}
        } else {

            // The field is not in the UI. Apply it to the underlying Model.
            if (isSection) {
                // Off screen a section only changes its fields' sectionHidden flags; enable,
                // require and color actions are logged as unknown here.
                if (isSection && (SECTION_HIDDEN.equalsIgnoreCase(fieldMethod) || HIDDEN.equalsIgnoreCase(fieldMethod)|| HIDE.equalsIgnoreCase(fieldMethod))) {
                    hideSectionFieldsOffForm(section);
                } else if (isSection && (SECTION_VISIBLE.equalsIgnoreCase(fieldMethod) ||  VISIBLE.equalsIgnoreCase(fieldMethod) || SHOW.equalsIgnoreCase(fieldMethod))) {
                    showSectionFieldsOffForm(section);
                } else {
                     Utilities.logInfo("RuleUtilities:performAction", "unknown action: " + fieldMethod);
                }

            } else {

	            // A field that is not on screen only has model flags changed. Hide here sets the
	            // flag without clearing fields filtered by this one, unlike hideField.
	            Field field = mFields.get(fieldName);
                if (field != null) {
                    if (HIDDEN.equalsIgnoreCase(fieldMethod) || HIDE.equalsIgnoreCase(fieldMethod)) {
                        field.setHidden(true);
                    } else if (VISIBLE.equalsIgnoreCase(fieldMethod) ||  SHOW.equalsIgnoreCase(fieldMethod)) {
                        field.setHidden(false);
                    } else if (REQUIRED.equalsIgnoreCase(fieldMethod)) {
                        field.setRequired(true);
                    } else if (NOT_REQUIRED.equalsIgnoreCase(fieldMethod)) {
                        field.setRequired(false);
                    } else if (ENABLED.equalsIgnoreCase(fieldMethod) || ENABLE.equalsIgnoreCase(fieldMethod)) {
                        field.setEnabled(true);
                    } else if (DISABLED.equalsIgnoreCase(fieldMethod) || DISABLE.equalsIgnoreCase(fieldMethod)) {
                        field.setEnabled(false);
                    } else if (fieldMethod.toLowerCase().contains(HIDE_ON_REPORT.toLowerCase())) {
                        hideOnReport(fieldName, fieldMethod);
                    } else if(fieldMethod.toLowerCase().contains(SHOW_ON_REPORT.toLowerCase())) {
                        showOnReport(fieldName);
                    } else {
                        Utilities.logInfo("RuleUtilities:performAction", "unknown action: " + fieldMethod);
                    }
                } else {
                    Utilities.logError("RuleUtilities", "performAction() : Error - can't find the field " + fieldName + " to " + fieldMethod, false);
                }
            }
        }
    }

    /**
     * Applies one action to each key in turn. An exception from any target is logged and stops the
     * remaining keys, while targets already handled keep their changes.
     */
    public void performAction(ArrayList<String> fieldNames, String fieldMethod) {
        try {
            if (fieldNames != null) {
                for (String field : fieldNames) {
                    performAction(field, fieldMethod);
                }
            } else {
                Utilities.logError("RuleUtilities", "performAction() : , field keys null for fieldMethod: " + fieldMethod);
            }
        } catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError("RuleUtilities", "performAction() : , fieldMethod: " + fieldMethod + " " + e.getMessage());
        }
    }


    /**
     * Model and view change only when the field is currently enabled, so repeating the action does
     * nothing. The view is cast to FieldRuleListener to pass on the new state.
     */
    private void disableField(String fieldTag, View view) {
        Field field = mFields.get(fieldTag);
        if (field.getEnabled()) {
            field.setEnabled(false);

            FieldRuleListener fieldRuleView = (FieldRuleListener) view;
            fieldRuleView.setEnabled(false);
        }
    }

    /**
     * Marks the field hidden on reports and stores, as report types, the text from the first '#'
     * on with every '#' removed: "hideonreport#A,B" stores "A,B", and an action without '#' stores
     * "". A key with no field is ignored.
     */
    private void hideOnReport(String fieldName, final String fieldMethod) {
		Field field = mFields.get(fieldName);
		if (field != null) {
			try {
                field.setHideOnReport(true);
                if(fieldMethod.contains("#")) {
                    field.setHideReportTypes(fieldMethod.substring(fieldMethod.indexOf("#")).replace("#",""));
                } else {
                    field.setHideReportTypes("");
                }
			} catch (Exception e) {
				Log.i("RuleUtilities", "hideOnReport(), Exception : " + e.getMessage() );
			}
		}
    }

    /**
     * Reverses hideOnReport by clearing both the flag and the stored report types.
     */
    private void showOnReport(String fieldName) {
        Field field = mFields.get(fieldName);
        if (field != null) {
            try {
                field.setHideOnReport(false);
                field.setHideReportTypes("");
            } catch (Exception e) {
                Log.i("RuleUtilities", "showOnReport(), Exception : " + e.getMessage() );
            }
        }
    }


    /**
     * Stores the color from the first '#' onward, '#' included, so "bgcolor#336699" gives
     * "#336699", and a blank action gives "". The field is then re-rendered through
     * FieldRefreshListener. An action without '#' makes substring throw on index -1; that is
     * caught and logged, and nothing is rendered.
     */
    private void bgColor(String fieldName, final String fieldMethod, View view) {
        Field field = mFields.get(fieldName);
        if (field != null) {
            try {
            	if(Utilities.stringIsBlank(fieldMethod)) {
            		field.setBgColor("");
            	} else {
            		field.setBgColor(fieldMethod.substring(fieldMethod.indexOf("#")));
            	}
            	
                FieldRefreshListener fieldRenderListener = (FieldRefreshListener) view;
                fieldRenderListener.render(field);
            } catch (Exception e) {
                Log.i("RuleUtilities", "bgColor(), Incorrect color specified : " + fieldMethod);
            }
        }
    }

    
    /**
     * Looks up an AlertColor by the text after the first '#' and copies its background and font
     * colors into the field; "setalert#X" looks up "X". Without '#', indexOf gives -1, so the
     * whole string is looked up. When getColor returns null the colors stay as they were, but the
     * field is still re-rendered.
     */
    private void setAlert(String fieldName, final String fieldMethod, View view) {
        Field field = mFields.get(fieldName);
        if (field != null) {
            try {
            	String color = fieldMethod.substring(fieldMethod.indexOf("#")+1);
                AlertColor alertColor = AlertColor.getColor(color);
                if(alertColor != null){
                    field.setBgColor(alertColor.getBgColor());
                    field.setFontColor(alertColor.getFontColor());
                }
                FieldRefreshListener fieldRenderListener = (FieldRefreshListener) view;
                fieldRenderListener.render(field);
            } catch (Exception e) {
                Log.i("RuleUtilities", "bgColor(), Incorrect color specified : " + fieldMethod);
            }
        }
    }
    
    
    /**
     * Sets the field label to the text after the first '#', so "labeltext#New name" gives "New
     * name". A blank remainder keeps the old label, and without '#' the whole action string
     * becomes the label because the index is -1 + 1 = 0.
     */
    private void setLabelText(String fieldName, String fieldMethod, View view) {
        Field field = mFields.get(fieldName);
        if (field != null) {
            try {
                String label = fieldMethod.substring(fieldMethod.indexOf("#")+1);
                if(!Utilities.stringIsBlank(label)) {
                    field.setFieldName(label);
                }
                FieldRefreshListener fieldRenderListener = (FieldRefreshListener) view;
                fieldRenderListener.render(field);
            } catch (Exception e) {
                Log.i("RuleUtilities", "setLabelText(), No label specified : " + fieldMethod);
            }
        }
    }

    
    /**
     * Same parsing as bgColor, applied to the font color: "fontcolor#112233" stores "#112233", and
     * a blank action stores "".
     */
    private void fontColor(String fieldName, final String fieldMethod, View view) {
        Field field = mFields.get(fieldName);
        if (field != null) {
            try {

            	if(Utilities.stringIsBlank(fieldMethod)) {
            		field.setFontColor("");
            	} else {
            		field.setFontColor(fieldMethod.substring(fieldMethod.indexOf("#")));
            	}

                FieldRefreshListener fieldRenderListener = (FieldRefreshListener) view;
                fieldRenderListener.render(field);
            } catch (Exception e) {
                Log.i("RuleUtilities", "fontColor(), Incorrect color specified : " + fieldMethod);
            }
        }
    }

    /**
     * Counterpart of disableField: it acts only when the field is currently disabled, and updates
     * model and view together.
     */
    private void enableField(String fieldName, View view) {
        Field field = mFields.get(fieldName);
        if (!field.getEnabled()) {
            field.setEnabled(true);
            
            FieldRuleListener fieldRuleView = (FieldRuleListener) view;
            fieldRuleView.setEnabled(true);
        }
    }

    /**
     * Only the model flag changes; the view argument is not used and nothing is re-rendered here.
     */
    private void notRequiredField(String fieldName, View view) {
        Field field = mFields.get(fieldName);
        if (field.getRequired()) {
            field.setRequired(false);
        }
    }

    /**
     * Only the model flag changes; the view argument is not used and nothing is re-rendered here.
     */
    private void requiredField(String fieldName, View view) {
        Field field = mFields.get(fieldName);
        if (!field.getRequired()) {
            field.setRequired(true);
        }
    }

    /**
     * Shows a field unless its section is hidden; in that case neither the view nor the hidden
     * flag changes, so a hidden section keeps its fields out of sight. The view is cast to
     * ViewGroup.
     */
    private void showField(String fieldName, View view) {

        Field field = mFields.get(fieldName);
        if ( field != null && !field.isSectionHidden()) {
            if (view != null && view.getVisibility() != View.VISIBLE) {
                // Focus is blocked for child views while the view becomes visible and restored
                // afterwards, so no child takes focus automatically as the field reappears.
                ViewGroup groupView = (ViewGroup) view;

                // Remove any child control from focus path so it doesnt grab focus automatically..
                groupView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

                // Set the visibility of the view to the forms view
                view.setVisibility(View.VISIBLE);
                groupView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            }

            field.setHidden(false);
        }
    }

    /**
     * Hides a visible field and clears every field whose filter key names it. A field already
     * hidden is left alone, so its dependants are not cleared a second time.
     */
    private void hideField(String fieldName, View view) {
        Field field = mFields.get(fieldName);
        if (field != null && !field.getHidden()) {
            field.setHidden(true);
            view.setVisibility(View.GONE);
            clearReferencedFilterFields(field.getFieldKey());
        }
    }

    /**
     * Hides the section view and each field view that is on screen, and sets sectionHidden on
     * every field so showField will not reveal it. Repeated copies of a repeatable section are
     * hidden recursively, but only those with a view in mFormFields. Unlike hideField, it neither
     * sets the fields' own hidden flag nor clears filtered fields.
     */
    private void hideSectionFields(Section section, View view) {

        // Hide the section view
        view.setVisibility(View.GONE);

        // This will set hidden on each datafield in the section.
        for(Field f : section.getField()) {
            if(f != null) {

                View v = mFormFields.get(f.getFieldKey());
                if (v != null) {
                    v.setVisibility(View.GONE);
                    Log.i("hideSectionFields", "Hiding " + f.getFieldKey());
                } else {
                    Log.i("hideSectionFields", "Failed " + f.getFieldKey() + "View was Null");
                }

                f.setSectionHidden(true);
            }
        }

        // Recursion for each repeatable section
        if(section.isRepeatable() && section.getRepeatingSections() != null) {
            for (Section repeatedSection : section.getRepeatingSections()) {
                View v = mFormFields.get(repeatedSection.getSectionKey());
                if(v != null) {
                    hideSectionFields(repeatedSection, v);
                }
            }
        }
    }

    /**
     * Enables every disabled field in the section and updates its view when one is on screen, then
     * recurses into repeated copies that have a view. disableSectionFields, by contrast, recurses
     * into every repeated copy.
     */
    private void enableSectionFields(Section section) {
        for(Field f : section.getField()) {
            if(f != null) {
                if(!f.getEnabled()) {
                    f.setEnabled(true);

                    View v = mFormFields.get(f.getFieldKey());
                    if (v != null) {
                        FieldRuleListener fieldRuleView = (FieldRuleListener) v;
                        fieldRuleView.setEnabled(true);
                    }
                }
            }
        }
        
        if(section.isRepeatable() && section.getRepeatingSections() != null) {
	        if(section.isRepeatable() && section.getRepeatingSections() != null) {
	            for (Section repeatedSection : section.getRepeatingSections()) {
		            View v = mFormFields.get(repeatedSection.getSectionKey());
		            if(v != null) {
	                    enableSectionFields(repeatedSection);
		            }
	            }
	        }
        }
    }

    /**
     * Disables every enabled field and its on-screen view, then recurses into all repeated copies
     * of a repeatable section, with or without a view.
     */
    private void disableSectionFields(Section section) {
        for(Field f : section.getField()) {
            if(f != null) {
                if(f.getEnabled()) {
                    f.setEnabled(false);

                    View v = mFormFields.get(f.getFieldKey());
                    if (v != null) {
                        FieldRuleListener fieldRuleView = (FieldRuleListener) v;
                        fieldRuleView.setEnabled(false);
                    }
                }
            }
        }
        
        if(section.isRepeatable() && section.getRepeatingSections() != null) {
	        if(section.isRepeatable() && section.getRepeatingSections() != null) {
	            for (Section repeatedSection : section.getRepeatingSections()) {
	                disableSectionFields(repeatedSection);
	            }
	        }
        }
    }

    /**
     * Marks every field in the section and in all its repeated copies as required; no view is
     * touched.
     */
    private void requiredSectionFields(Section section) {
        for(Field f : section.getField()) {
            if(f != null) {
                if(!f.getRequired()) {
                    f.setRequired(true);
                }
            }
        }
        
        if(section.isRepeatable() && section.getRepeatingSections() != null) {
	        if(section.isRepeatable() && section.getRepeatingSections() != null) {
	            for (Section repeatedSection : section.getRepeatingSections()) {
	                requiredSectionFields(repeatedSection);
	            }
	        }
        }
    }

    /**
     * Clears the required flag on every field in the section and in all its repeated copies; no
     * view is touched.
     */
    private void notRequiredSectionFields(Section section) {
        for(Field f : section.getField()) {
            if(f != null) {
                if(f.getRequired()) {
                    f.setRequired(false);
                }
            }
        }
        if(section.isRepeatable() && section.getRepeatingSections() != null) {
	        if(section.isRepeatable() && section.getRepeatingSections() != null) {
	            for (Section repeatedSection : section.getRepeatingSections()) {
	                notRequiredSectionFields(repeatedSection);
	            }
	        }
        }
    }

    /**
     * Shows the section view and the views of fields whose own hidden flag is false, then clears
     * sectionHidden on every field. A field hidden by its own rule stays hidden when its section
     * shows. Repeated copies that have a view are shown recursively, with the same focus blocking
     * as showField.
     */
    private void showSectionFields(Section section, View v) {

        // Show the section view
        v.setVisibility(View.VISIBLE);

        // Show all the fields in the section
        for (Field f : section.getField()) {
            if (f != null) {
                if (!f.getHidden()) {
                    View fieldView = mFormFields.get(f.getFieldKey());
                    if (fieldView != null && fieldView.getVisibility() != View.VISIBLE) {
                        ViewGroup groupView = (ViewGroup) fieldView;

                        // Remove any child control from focus path so it doesnt grab focus automatically..
                        groupView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                        // Set the visibility of the view to the forms view
                        fieldView.setVisibility(View.VISIBLE);

                        groupView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                    }
                }
                f.setSectionHidden(false);
            }
        }

        if(section.isRepeatable() && section.getRepeatingSections() != null) {
	        if(section.isRepeatable() && section.getRepeatingSections() != null) {
	            for (Section repeatedSection : section.getRepeatingSections()) {
	                View sectionView = mFormFields.get(repeatedSection.getSectionKey());
	                if(sectionView != null){
	                    showSectionFields(repeatedSection,sectionView);
	                }
	
	            }
	        }
        }
    }


    /**
     * Model-only section hide: for each field not already hidden, the fields filtered by it are
     * cleared first, then sectionHidden is set on every field. Repeated copies are not visited.
     */
    private void hideSectionFieldsOffForm(Section section) {
        for (Field f : section.getField()) {
            if (f != null) {
                if (!f.getHidden()){
                    clearReferencedFilterFields(f.getFieldKey());
                }
                f.setSectionHidden(true);
            }
        }
    }

    /**
     * Clears sectionHidden on the section's own fields only; repeated copies are not visited.
     */
    private void showSectionFieldsOffForm(Section section) {
        for (Field f : section.getField()) {
            if (f != null) {
                f.setSectionHidden(false);
            }
        }
    }

    /**
     * Sets to null the value of every field whose filter key is fieldKey, and re-renders those
     * with a view, passing null as the filter. Fields filtered by those fields are not cleared in
     * turn.
     */
    private void clearReferencedFilterFields(String fieldKey) {
        ArrayList<Field> referencedFields = getReferencedFilterFields(fieldKey);
        if(referencedFields != null) {
            for (Field referencedField : referencedFields) {
                if (referencedField != null) {

                    Utilities.logInfo("RuleUtilities:clearReferencedFilterFields", "processing filter field: " + referencedField.getFieldKey());

                    referencedField.setValue(null);

                    View referencedFieldView = mFormFields.get(referencedField.getFieldKey());

                    if (referencedFieldView != null) {
                        FieldRefreshFilterListener fieldRenderListener = (FieldRefreshFilterListener) referencedFieldView;
                        fieldRenderListener.render(referencedField, null);
                    }
                }
            }
        }
    }

    /**
     * Returns the fields whose filter key equals fieldKey, ignoring case, and caches the list in
     * mReferencedFilterFields. Only the direct fields of sections in mSections are scanned, from a
     * copy of the map's values.
     */
    public ArrayList<Field> getReferencedFilterFields(String fieldKey) {
        if (mReferencedFilterFields != null) {
            ArrayList<Field> referencedFields = mReferencedFilterFields.get(fieldKey);
            if (referencedFields != null) {
                // A cached empty list returns null, while a fresh scan that finds nothing returns
                // the empty list; clearReferencedFilterFields handles both as no fields.
                return referencedFields.size() > 0 ? referencedFields : null;
            }
        }
        ArrayList<Field> referencedFields = new ArrayList<Field>();
        for (Section section : new ArrayList<Section>(mSections.values())) {
            for (Field field : section.getField()) {
                if (field.getFieldFilterKey() != null && !field.getFieldFilterKey().isEmpty() && field.getFieldFilterKey().equalsIgnoreCase(fieldKey)) {
                    referencedFields.add(field);
                }
            }
        }
        mReferencedFilterFields.put(fieldKey, referencedFields);
        return referencedFields;
    }
    

	/**
	 * Builds one JSON object per alert with code, description and alertType. Null or empty input
	 * returns null rather than an empty array.
	 */
	public JSONArray generateAlertJson(ArrayList<Alert> alertResults) throws JSONException {
		JSONArray jArray = null;

		if (alertResults != null) {
			if (alertResults.size() > 0) {
				jArray = new JSONArray();
				for (Alert alert : alertResults) {
					// Construct Alert JSON Body
					JSONObject json = new JSONObject();
					json.put("code", alert.getCode());
					json.put("description", alert.getDescription());
					json.put("alertType", alert.getAlertType());

					jArray.put(json);
				}
			}
		}
		return jArray;
	}

    // ==============================         **** SKIP LOGIC **** 
    // Form Rules and Variables
    // ==============================


    public void runAllFormRules() {
        // Runs each rule not yet executed, in list order. A rule can already be executed because
        // an earlier rule's condition ran it through getFormRuleResult.
        if (mRules != null) {
            for (FormRule r : mRules) {
                if (!r.isExecuted()) {
                    runFormRule(r);
                }
            }
        }
    }


        /**
         * Runs each variable not yet computed and pushes its result into the connected fields. A
         * variable can already be executed because an earlier one reran it through
         * mAssociatedRules.
         */
        public void runAllVariables() {
            if (mVariables != null) {
                for (Variable v : mVariables) {
                    if (!v.isExecuted()) {
                        Object result = runVariable(v);
                        updateVariableFields(v.getName(), result);
                    }
                }
            }
        }

    /**
     * Computes a variable and stores the result in the field named after it. The initial
     * function's value is stored first; then condition blocks are tried in order and the first
     * non-null block result wins. Variables without blocks keep the initial value and are not
     * marked executed. An executed variable returns its stored value. On an exception the error is
     * logged and the value reached so far is returned, false if none.
     */
    public Object runVariable(Variable variable) {

        Object result=false;

        try {

            if (variable != null && !variable.isExecuted()) {

                addRuleDebugItem("Variable", "Variable (" + variable.getDataType() + ") : " + variable.getName());

                Field field = mFields.get(variable.getName());

                // Cleared so the initial function's debug lines show as not matched;
                // executeVariableConditionBlock sets it when a block matches.
                success = false;
                // Run Initial Function for every Variable
                field.setValue(executeFunction(variable.getDataType(), variable.getInitialFunction()));

                if (variable.getConditionBlocks() != null && variable.getConditionBlocks().size() > 0) {
                    // Get result of each Execution Block
                    for (VariableConditionBlock cb : variable.getConditionBlocks()) {
                        // Example: blocks [all: x > 5 gives 10, always gives 0] with x = 3. The
                        // first block fails and returns null, and the always block returns 0,
                        // which is stored.
                        result = executeVariableConditionBlock(variable.getDataType(), cb);
                        if (result != null) {
                            // Break out once you get a true "Value" on one block. Else keep going to the next one.
                            break;
                        }
                    }
                    // Stored even when null, so a variable whose blocks all fail replaces its
                    // initial value with null.
                    field.setValue(result);
                    // Marked executed before associated variables rerun, so a chain that leads
                    // back to this variable reads the stored value instead of recursing.
                    variable.setExecuted(true);

                    // Execute any variables associated with this one (if any).
                    if (mAssociatedRules != null) {
                        ArrayList<String> associatedRules = mAssociatedRules.get(variable.getName());
                        if (associatedRules != null) {
                            for (String ar : associatedRules) {
                                runVariableByName(ar);
                            }
                        }
                    }

                } else {
                    addRuleDebugItem("Condition", "No CONDITIONS for this Variable");
                }
                result = field.getValue();
            } else {
                // Already executed: the stored field value is returned without recomputing.
                Field field = mFields.get(variable.getName());
                result = field.getValue();
            }


        } catch (Exception e) {
            Utilities.logError("RuleUtilities", "runVariable() : Variable : " + variable.getName() + " dataType =  " + variable.getDataType() + ", Exception = " + e.getMessage());
        }
        return result;
    }

        /**
         * Runs the first variable whose name matches ignoring case and updates its connected
         * fields; an unknown name does nothing.
         */
        public void runVariableByName(String variableName) {
            if (mVariables != null) {
                for (Variable v : mVariables) {
                    if (v.getName().equalsIgnoreCase(variableName)) {
                        Object result = runVariable(v);
                        updateVariableFields(variableName, result);
                        return;
                    }
                }
            }
        }

        /**
         * Copies the same result object into each connected field and re-renders those that have a
         * view. Keys with no field in mFields are skipped.
         */
        public void updateVariableFields(String variableName, Object result) {
            // Update the Variable fields result
            if (mVariablesConnectedToFields != null && mFields != null) {
                ArrayList<String> fieldNames = mVariablesConnectedToFields.get(variableName);
                if (fieldNames != null) {
                    for (String fn : fieldNames) {
                        Field f = mFields.get(fn);
                        if (f != null) {
                            f.setValue(result);

                            // Set the UI
                            View view = mFormFields.get(fn);
                            if (view != null) {
                                FieldRefreshListener fieldRenderListener = (FieldRefreshListener) view;
                                fieldRenderListener.render(f);
                            }
                        }
                    }
                }
            }
        }

    /**
     * Sends a variable function to the handler for the variable's data type: numeric,
     * alphanumeric, date or boolean. It returns null for a null function, a blank function type,
     * an unknown data type or an exception. A null data type throws in the switch, and that is
     * caught and logged. Debug items are written before and after the call.
     */
    private Object executeFunction(String dataType, VariableFunction varFunction) {
        Object result = null;

        if (varFunction != null) {
            addRuleDebugItem("Function", "Function (" + varFunction.getFunctionType() + ")", success);
            try {

                if (Utilities.stringIsBlank(varFunction.getFunctionType()) == false) {

                    // A switch on a String is case-sensitive, so "Numeric" would fall to default
                    // and give null.
                    switch (dataType) {
                        case RuleUtilities.NUMERIC:
                            result = numericOperations(varFunction);
                            break;

                        case RuleUtilities.TEXT:
                            result = textOperations(varFunction);
                            break;

                        case RuleUtilities.DATE:
                            result = dateOperations(varFunction);
                            break;

                        case RuleUtilities.BOOLEAN:
                            result = booleanOperations(varFunction);
                            break;

                        default:
                            Utilities.logError("RuleUtilities", "executeFunction() : Unknown DataType Type :" + varFunction.getFunctionType());
                            break;

                    }
                } else {
                    Utilities.logError("RuleUtilities", "executeFunction(), Variable DataType null or empty");
                }
            } catch (Exception e) {
                Utilities.logError("RuleUtilities", "executeFunction() : exception :" + e.getMessage());
            }
            addRuleDebugItem("Function", "     Result = " + String.valueOf(result), success);
        }
        return result;
    }

    /**
     * Scores a field where 1 means yes, 0 no and -1 NA, parsing the matching score string from the
     * parameter. Example: value 1 with yes score "2.5" gives 2.5. The value is cast to int, so a
     * value that is not an Integer goes to the catch and is scored as no. Other numbers and
     * unparsable scores give 0, and a parameter that is not a field logs and gives 0.
     */
    public Double getYesNoNAScore(VariableParameter param) {
        int numericValue = 0;
        double score = 0;
        Field field;
        if (param != null) {

            if (param.getType().equalsIgnoreCase("field")) {
                field = mFields.get(param.getValue());

                if (field != null && Utilities.stringIsBlank(field.getValue()) == false) {

                    try {
                        numericValue = (int) field.getValue();
                    } catch (Exception e) {
                            numericValue = 0;
                    }

                    if (numericValue == 0) {
                        try {
                            score = Double.parseDouble(param.getNoScore());
                        } catch (Exception e) {
                            score = 0;
                        }
                    } else if (numericValue == 1) {
                        try {
                            score = Double.parseDouble(param.getYesScore());
                        } catch (Exception e) {
                            score = 0;
                        }
                    } else if (numericValue == -1) {
                        try {
                            score = Double.parseDouble(param.getNaScore());
                        } catch (Exception e) {
                            score = 0;
                        }

                    }
                    addRuleDebugItem("Function", "     " + param.getValue() + " (" + getTypeOrValue(param) + ") : " + score, success);
                } else {
                    addRuleDebugItem("Function", "     " + param.getValue() + " : None Selected ", success);
                }
            } else {
                Utilities.logError("RuleUtilities", "getY_N__NAScore() : Invalid parameter type for Y/N/NA List : " + param.getType());
            }
        }
        return score;
    }

    /**
     * Reads the field value as a number and returns a score string, as getYesNoNAScore scores it:
     * 1 gives the yes score, 0 the no score and -1 the NA score. Other numbers give "". A value
     * that isn't a number throws here and isn't caught in this method.
     */
    public String getYesNoNAScoreStr(VariableParameter param) {

        double numericValue = 0;
        String score = "";
        Field field;
        if (param != null) {

            if (param.getType().equalsIgnoreCase("field")) {
                field = mFields.get(param.getValue());
                
                if (field != null && Utilities.stringIsBlank(field.getValue()) == false) {

                    // Parsing through toString accepts an Integer, a Double or a numeric String,
                    // so Integer 1 and "1.0" both pick the yes score.
                    numericValue = Double.parseDouble(field.getValue().toString());
                    if (numericValue == 1) {
                        score = param.getYesScore();
                    } else if (numericValue == 0) {
                        score = param.getNoScore();
                    } else if (numericValue == -1) {
                        score = param.getNaScore();
                    }
                    addRuleDebugItem("Function", "     " + param.getValue() + " (" + getTypeOrValue(param) + ") : " + score, success);
                } else {
                    addRuleDebugItem("Function", "     " + param.getValue() + " : None Selected ", success);
                }
            } else {
                Utilities.logError("RuleUtilities", "getY_N__NAScore() : Invalid parameter type for Y/N/NA List : " + param.getType());
            }
        }
        return score;
    }

    /**
     * Adds the number values of the DataSource items selected in a list field, so items worth 2
     * and 3 give 5.0. A value of another type throws out of this method to numericOperations,
     * which logs it and keeps the total reached so far.
     */
    public Double sumListScore(VariableParameter param) {
        Double score = 0.0;
        Field field;
        if (param != null) {

            if (param.getType().equalsIgnoreCase("field")) {
                field = mFields.get(param.getValue());

                if (field != null && Utilities.stringIsBlank(field.getValue()) == false) {

                    ArrayList<DataSource> list = (ArrayList<DataSource>) field.getValue();
                    if (list != null) {
                        for (DataSource ds : list) {
                            score += ds.getNumberValue();
                            addRuleDebugItem("Function", "     " + param.getValue() + " (" + ds.getName() + ") : " + ds.getNumberValue(), success);
                        }
                    }
                } else {
                    addRuleDebugItem("Function", "     " + param.getValue() + " : None Selected ", success);
                }
            } else {
                Utilities.logError("RuleUtilities", "sumListScore() : Invalid parameter type for ListScore : " + param.getType());
            }
        }
        return score;
    }

    /**
     * Reads a parameter as a Double. Field and variable parameters read an Integer, Long, Double
     * or numeric String value, and constants parse the parameter's text. Blank, unparsable or
     * other-typed values and unknown parameter types give 0.0, so arithmetic treats missing inputs
     * as zero.
     */
    public Double getNumericValue(VariableParameter param) {
        Double numericValue = 0.0;
       if (param != null) {
            Field f;
            if (param.getType().equalsIgnoreCase("field") || param.getType().equalsIgnoreCase("Variable")) {
                f = mFields.get(param.getValue());
                if (f != null && Utilities.stringIsBlank(f.getValue()) == false) {

                    // Try to Convert the value to a Double.
                    if ((f.getValue() instanceof Integer)) {
                        numericValue = ((Integer) f.getValue()).doubleValue();
                    } else if ((f.getValue() instanceof Long)) {
                        numericValue = ((Long) f.getValue()).doubleValue();
                    } else if ((f.getValue() instanceof Double)) {
                        numericValue = (Double)f.getValue();
                    } else if ((f.getValue() instanceof String)) {
                        try {
                            numericValue = Double.parseDouble((String) f.getValue());
                        } catch (Exception e) {
                            numericValue = 0.0;
                        }
                    }

                    addRuleDebugItem("Function", "     " + getTypeOrValue(param) + " : " + numericValue, success);
               } else {
                    // The field is Null so show null but calclate it as 0!
                    addRuleDebugItem("Function", "     " + getTypeOrValue(param) + " : NULL (0)", success);
                }

            } else if (param.getType().equalsIgnoreCase("constant")) {
                try {
                    numericValue = Double.parseDouble(param.getValue());
                } catch (Exception e) {
                    numericValue = 0.0;
                }
                addRuleDebugItem("Function", "     " + getTypeOrValue(param) + " : " + numericValue, success);

            } else {
                Utilities.logError("RuleUtilities", "getNumericValue() : unknown parameter type");
            }
        }
        return numericValue;
    }

    // Constant dates are returned as ISO 8601 at midnight, other parameters are read as text.
    private String getDateValue(VariableParameter param) {

        try {

            // Constant text must be yyyy-MM-dd; other text throws, is logged and gives "". Other
            // parameters come back exactly as getTextValue returns them, without reformatting.
            if (param.getType().equalsIgnoreCase("constant")) {

                addRuleDebugItem("Function", "     " + param.getType() + " : " + param.getValue(), false);

                DateTimeFormatter date = DateTimeFormat.forPattern("yyyy-MM-dd");
                DateTime dt = date.parseDateTime(param.getValue());
                DateTime dtZeroTime = dt.withHourOfDay(0).withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0);
                return DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZZ").print(dtZeroTime);

            } else {
                return getTextValue(param);
            }
        } catch (Exception ex) {
            Utilities.logError("RuleUtilities", "getDateValue() : exception :" + ex.getMessage());
        }
        return "";
    }

    /**
     * Constants use Boolean.parseBoolean, so only "true" in any case is true and "1" is false. A
     * field value must be a Boolean object; hidden, blank or missing fields, and values that fail
     * the cast, give false.
     */
    private Boolean getBooleanValue(VariableParameter param) {
        Boolean returnValue = false;
        Field field;
        try {

            if (param.getType().equalsIgnoreCase("constant")) {

                addRuleDebugItem("Function", "     " + param.getType() + " : " + param.getValue(), false);

                try{
                    returnValue = Boolean.parseBoolean(param.getValue());
                }catch(Exception e){
                    Utilities.logError("RuleUtilities","getBooleanValue() converting constant value " + param.getValue() + " : exception :" + e.getMessage());
                }

            } else{
                field = mFields.get(param.getValue());
                if (field != null) {
                    if (Utilities.stringIsBlank(field.getValue()) == false) {
                        if (field.isHidden() == true) {
                            addRuleDebugItem("Function", "     " + getTypeOrValue(param) + "[HIDDEN - NOT USED] : " + field.getValue(), false);
                        } else {
                            try{
                                returnValue = (Boolean) field.getValue();
                            }catch(Exception e){
                                Utilities.logError("RuleUtilities","getBooleanValue() converting Field value " + field.getValue() + " : exception :" + e.getMessage());
                            }
                            addRuleDebugItem("Function", "     " + param.getType() + " : " + param.getValue(), false);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Utilities.logError("RuleUtilities", "getBooleanValue() : exception :" + ex.getMessage());
        }
        return returnValue;
    }

	/**
	 * Gives a parameter's text: constants as written, field values through Utilities.getString,
	 * and ThreeState fields as their score string from getYesNoNAScoreStr. Hidden, missing or
	 * blank fields give "", so they add nothing to concatenations and make date functions skip.
	 */
	private String getTextValue(VariableParameter param) {

		Field field;
        if (param.getType().equalsIgnoreCase("constant")) {
            addRuleDebugItem("Function", "     " + param.getType() + " : " + param.getValue(), false);
            return param.getValue();

		} else {
			field = mFields.get(param.getValue());
			if (field != null && Utilities.stringIsBlank(field.getValue()) == false) {
                if (field.isHidden() == true) {
                    addRuleDebugItem("Function", "     " + getTypeOrValue(param) + "[HIDDEN - NOT USED] : " + field.getValue(), false);
                } else {
                    if (field.getFieldType().equalsIgnoreCase("ThreeState")) {
                        return getYesNoNAScoreStr(param);
                    } else {
                        String valStr = Utilities.getString(field);
                        addRuleDebugItem("Function", "     " + getTypeOrValue(param) + " : " + valStr, false);
                        return valStr;
                    }
                }
            } else {
                addRuleDebugItem("Function", "     " + getTypeOrValue(param) + " : NULL", false);
            }
        }

        return "";
    }


    /**
     * ConcatenateFields joins the parameters' text in order with no separator, so "A", a hidden
     * field and "B" give "AB". SetValue takes the first parameter only. CurrentUser and
     * CurrentStage return the stored value of the fields keyed CURRENT_USER_VAR and stage_var,
     * whatever its type. Unknown types and exceptions return "".
     */
    private Object textOperations(VariableFunction varFunction) {
        Object strValue = "";

        try {
            if (Utilities.stringIsBlank(varFunction.getFunctionType()) == false) {
                Field field = null;
                switch (varFunction.getFunctionType()) {

                    case CONCATENATE_FIELDS:
                        StringBuilder strBuff = new StringBuilder();
                        for (VariableParameter param : varFunction.getParameters()) {
                            String val = getTextValue(param);
                            strBuff.append(val);
                        }
                        strValue = strBuff.toString();
                        break;

                    case SET_VALUE:
                        strValue = getTextValue(varFunction.getParameters().get(0));
                        break;

                    case CURRENT_USER:
                        // This comes from the mFields list locally.
                        field = mFields.get("CURRENT_USER_VAR");
                        if (field != null) {
                            strValue = field.getValue();
                            addRuleDebugItem("Function", "     CurrentUser : " + field.getValue(), false);
                        } else {
                            addRuleDebugItem("Function", "     CurrentUser : NOT FOUND", false);
                        }
                        break;

                    case CURRENT_STAGE:
                        // This comes from the mFields list locally.
                        field = mFields.get("stage_var");
                        if (field != null) {
                            strValue = field.getValue();
                            addRuleDebugItem("Function", "     CurrentStage : " + field.getValue(), false);
                        } else {
                            addRuleDebugItem("Function", "     CurrentStage : NOT FOUND", false);
                        }
                        break;

                    default:
                        Utilities.logError("RuleUtilities", "textOperations() : Unknown function type");
                        break;
                }
            } else {
                Utilities.logError("RuleUtilities", "textOperations() : function type empty");
            }
        } catch (Exception ex) {
            Utilities.logError("RuleUtilities", "textOperations() : exception :" + ex.getMessage());
        }
        return strValue;
    }

    /**
     * Works on ISO text with millis and offset. SetValue reads a date parameter and CurrentDate
     * prints the current time. Every other type, unknown ones included, parses the first parameter
     * and adds the second to it; an unknown type logs and returns the parsed date unchanged.
     * Failures are logged and return "".
     */
    private Object dateOperations(VariableFunction varFunction) {
        DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZZ");
        String strValue = "";
        VariableParameter param = null;
        DateTime dt = null;

        try {

            if (Utilities.stringIsBlank(varFunction.getFunctionType()) == false) {

                switch (varFunction.getFunctionType()) {

                    case SET_VALUE:
                        strValue = getDateValue(varFunction.getParameters().get(0));
                        break;

                    case CURRENT_DATE:
                        // Uses the device clock and the default time zone.
                        strValue = formatter.print(new DateTime());
                        break;

                    case ADD_DAYS_TO_DATE:
                    case ADD_MONTHS_TO_DATE:
                    case ADD_YEARS_TO_DATE:
                    case ADD_HOURS_TO_DATE:
                    case ADD_MINUTES_TO_DATE:
                    default:

                        // Fewer than two parameters logs and leaves the result "".
                        if(varFunction.getParameters() != null && varFunction.getParameters().size()>= 2) {
                            // Date to add the numbers of days/hours to
                            param = varFunction.getParameters().get(0);
                            String dateToUse = getTextValue(param);

                            // Number of days to add to date
                            Double numDays = getNumericValue(varFunction.getParameters().get(1));

                            // A blank date, from a hidden or empty field for example, leaves the
                            // result "" instead of shifting anything.
                            if (numDays != null && Utilities.stringIsBlank(dateToUse) == false) {
                                // Adding days/hours to a constant value.
                                if (param.getType().equalsIgnoreCase("constant")) {
                                    // Constants are parsed as yyyy-MM-dd and all other sources
                                    // with the ISO pattern; text in another shape throws and the
                                    // result is "".
                                    formatter = DateTimeFormat.forPattern("yyyy-MM-dd");
                                }
                                dt = formatter.parseDateTime(dateToUse);

                                switch (varFunction.getFunctionType()) {
                                    case ADD_DAYS_TO_DATE:
                                        // intValue truncates toward zero, so 2.9 adds two days and
                                        // -1.5 subtracts one.
                                        dt = dt.plusDays(numDays.intValue());
                                        break;
                                    case ADD_MONTHS_TO_DATE:
                                        dt = dt.plusMonths(numDays.intValue());
                                        break;
                                    case ADD_YEARS_TO_DATE:
                                        dt = dt.plusYears(numDays.intValue());
                                        break;
                                    case ADD_HOURS_TO_DATE:
                                        dt = dt.plusHours(numDays.intValue());
                                        break;
                                    case ADD_MINUTES_TO_DATE:
                                        dt = dt.plusMinutes(numDays.intValue());
                                        break;
                                    default:
                                        Utilities.logError("RuleUtilities", "dateOperations() : Unknown function type");
                                        break;
                                }
                                // The result is printed in the ISO form whichever pattern the
                                // input used.
                                strValue = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZZ").print(dt);
                            }
                        }else{
                            Utilities.logError("RuleUtilities","dateOperations() : Not enough parameters for Date functions");
                        }
                        break;
                }

            } else {
                Utilities.logError("RuleUtilities", "dateOperations() : function type empty");
            }

        } catch (Exception ex) {
            Utilities.logError("RuleUtilities", "dateOperations() : exception :" + ex.getMessage());
        }
        return strValue;
    }

    /**
     * ListContainsValue splits the second parameter's value on commas and checks it against the
     * list field named by the first parameter with containsAll: every value must be present when
     * the field holds a list, and one match is enough for a single value. Example: "A, B" against
     * [A, B, C] is true. The second parameter's value is used as literal text whatever its type.
     * SetValue reads one parameter with getBooleanValue; anything else gives false.
     */
    private Object booleanOperations(VariableFunction varFunction) {

        Boolean returnVal = false;

        try {
            if (Utilities.stringIsBlank(varFunction.getFunctionType()) == false) {

                Field field = null;

                switch (varFunction.getFunctionType()) {

                    case LIST_CONTAINS_VALUE :
                        VariableParameter listParam = varFunction.getParameters().get(0);
                        VariableParameter valueParam = varFunction.getParameters().get(1);
                        if(listParam.getType().equalsIgnoreCase("field")) {
                            field = mFields.get(listParam.getValue());
                            if (field != null) {
                                if (Utilities.stringIsBlank(field.getValue()) == false) {
                                    // The pattern trims spaces around commas, so "a , b,c" gives
                                    // [a, b, c]; containsAll also trims each value before
                                    // comparing.
                                    List<String> items = Arrays.asList(valueParam.getValue().split("\\s*,\\s*"));
                                    if(items != null) {
                                        // Evaluate the Condition
                                        returnVal = containsAll(field, new ArrayList<String>(items));
                                    }
                                }
                                addRuleDebugItem("Function", "     " + getTypeOrValue(listParam) + " : " + field.getValue(), false);
                            }
                        }else{
                            Utilities.logError("RuleUtilities","booleanOperations() : Unsupported parameter type : " + listParam.getType() );
                        }
                        addRuleDebugItem("Function", "     " + getTypeOrValue(valueParam) + " : " + valueParam.getValue(), false);
                        break;

                    case SET_VALUE:
                        VariableParameter param = varFunction.getParameters().get(0);
                        returnVal = getBooleanValue(param);
                        break;

                    default:
                        Utilities.logError("RuleUtilities", "booleanOperations() : unknown function type : " + varFunction.getFunctionType());
                        break;
                }
            } else {
                Utilities.logError("RuleUtilities", "booleanOperations() : function type empty");
            }
        } catch (Exception e) {
            Utilities.logError("RuleUtilities", "booleanOperations() : exception :" + e.getMessage());
        }
        return returnVal;
    }

    /**
     * Label for debug lines: "constant" for constants, otherwise the key the parameter names.
     */
    private String getTypeOrValue(VariableParameter param) {
        if (param.getType().equalsIgnoreCase("constant")) {
            return param.getType();
        } else {
            return param.getValue();
        }
    }


    /**
     * Computes a numeric function as a double. Scores are summed over all parameters, CurrentYear,
     * CurrentMonth and CurrentDay read the device calendar, arithmetic folds the parameters left
     * to right, Day, Month and Year read parts of an ISO date, and the DateDiff functions give
     * positive whole-unit differences. An exception keeps the value reached so far, and NaN or
     * infinity becomes 0.
     */
    private Object numericOperations(VariableFunction varFunction) {
        double dbResult = 0;
        boolean firstValueSet = false;

        try {
            if (Utilities.stringIsBlank(varFunction.getFunctionType()) == false) {
                switch (varFunction.getFunctionType()) {
                    case LIST_SCORE:
                        for (VariableParameter param : varFunction.getParameters()) {
                            dbResult += sumListScore(param);
                        }
                        break;

                    case YES_NO_NA_SCORE:
                        for (VariableParameter param : varFunction.getParameters()) {
                            dbResult += getYesNoNAScore(param);
                        }
                        break;

                    case CURRENT_YEAR:
                        dbResult = new GregorianCalendar().get(Calendar.YEAR);
                        break;

                    case CURRENT_MONTH:
                        // Calendar.MONTH counts from 0, so the first month reads 0 and is returned
                        // as 1.
                        dbResult = new GregorianCalendar().get(Calendar.MONTH) + 1;
                        break;

                    case CURRENT_DAY:
                        dbResult = new GregorianCalendar().get(Calendar.DATE);
                        break;

                    case SET_VALUE:
                        dbResult = getNumericValue(varFunction.getParameters().get(0));
                        break;

                    case ABSOLUTE_NUMBER:
                        dbResult = getNumericValue(varFunction.getParameters().get(0));
                        // A negative value is made positive: -4.5 gives 4.5.
                        if (dbResult != 0) {
                            dbResult = Math.abs(dbResult);
                        }
                        break;

                    // Rounds half to even at the given number of decimals, working on the double's
                    // exact binary value: 2.25 at precision 1 gives 2.2 and 2.75 gives 2.8. A
                    // negative precision rounds to tens, hundreds and so on, and 0 stays 0.
                    case ROUND_NUMBER:
                        double numberToRound = getNumericValue(varFunction.getParameters().get(0));
                        int precision = getNumericValue(varFunction.getParameters().get(1)).intValue();
                        if (numberToRound != 0) {
                            BigDecimal bd = new BigDecimal(numberToRound);
                            bd = bd.setScale(precision, RoundingMode.HALF_EVEN);
                            dbResult = bd.doubleValue();
                        }
                        break;

                    case ADD_NUMBERS:
                    case SUBTRACT_NUMBERS:
                    case MULTIPLY_NUMBERS:
                    case DIVIDE_NUMBERS:

                        // The first parameter seeds the result and each later one is applied to
                        // it: SubtractNumbers with 10, 3, 2 gives 5, and DivideNumbers with 12, 4
                        // gives 3. Each step is rounded to 10 decimals half up. A single parameter
                        // returns its own value, and none returns 0.
                        for (VariableParameter param : varFunction.getParameters()) {

                            if (firstValueSet) {
                                // new BigDecimal(double) keeps the double's exact binary value,
                                // and the 10-decimal rounding below removes that noise, so 0.1 +
                                // 0.2 comes out as 0.3.
                                BigDecimal firstNumber = new BigDecimal(dbResult);
                                BigDecimal secondNumber = new BigDecimal(getNumericValue(param));

                                switch (varFunction.getFunctionType()) {
                                    case ADD_NUMBERS:
                                        firstNumber = firstNumber.add(secondNumber);
                                        break;
                                    case SUBTRACT_NUMBERS:
                                        firstNumber = firstNumber.subtract(secondNumber);
                                        break;
                                    case MULTIPLY_NUMBERS:
                                        firstNumber = firstNumber.multiply(secondNumber);
                                        break;
                                    case DIVIDE_NUMBERS:
                                        // When the running value is 0 it stays 0, and a zero
                                        // divisor gives 0. The quotient is taken in double
                                        // arithmetic and then wrapped.
                                        if (firstNumber.doubleValue() != 0 && secondNumber.doubleValue() != 0) {
                                            firstNumber = new BigDecimal(dbResult / getNumericValue(param));
                                        } else {
                                            firstNumber = BigDecimal.ZERO;
                                        }
                                        break;
                                    default:
                                        Utilities.logError("RuleUtilities", "numericOperations() : unsupported function type :" + varFunction.getFunctionType());
                                        break;
                                }

                                firstNumber = firstNumber.setScale(10, RoundingMode.HALF_UP);
                                dbResult = new Double(firstNumber.doubleValue());
                            } else {
                                dbResult = getNumericValue(param);
                                firstValueSet = true;
                            }
                        }
                        break;

                    // The parameter's text must be ISO with millis and offset, and the part is
                    // read in the default zone that Joda parses into, so an offset far from the
                    // device's can change the day. Blank values leave 0.
                    case DAY:
                    case MONTH:
                    case YEAR:
                        VariableParameter param = varFunction.getParameters().get(0);
                        if (param != null && Utilities.stringIsBlank(param.getValue()) == false) {
                            String strVal = getTextValue(param);
                            if (Utilities.stringIsBlank(strVal) == false) {
                                DateTime dt;
                                DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZZ");
                                dt = formatter.parseDateTime(strVal);

                                switch (varFunction.getFunctionType()) {
                                    case DAY:
                                        dbResult = (double)dt.getDayOfMonth();
                                        break;
                                    case MONTH:
                                        dbResult = (double)dt.getMonthOfYear();
                                        break;
                                    case YEAR:
                                        dbResult = (double)dt.getYear();
                                        break;
                                    default:
                                        break;
                                }
                            }
                            addRuleDebugItem("Function", "     " + getTypeOrValue(param) + " : " + ((strVal == null) ? "NULL" : strVal), success);
                        }
                        break;

                    // Both dates are parsed from ISO text. Days, months and years drop the time of
                    // day first, while hours and minutes use the full times. The result is made
                    // positive, so the order of the parameters does not matter: two times 12 hours
                    // apart across midnight give 1 day but 12 hours. Blank dates leave 0 and add
                    // debug lines.
                    case DATE_DIFF_IN_DAYS:
                    case DATE_DIFF_IN_MONTHS:
                    case DATE_DIFF_IN_YEARS:
                    case DATE_DIFF_IN_HOURS:
                    case DATE_DIFF_IN_MINUTES:
                        ArrayList<VariableParameter> listParam = varFunction.getParameters();
                        if (listParam != null && listParam.size() >= 2) {
                            String dateValue1 = getTextValue(listParam.get(0));
                            String dateValue2 = getTextValue(listParam.get(1));
                            if (Utilities.stringIsBlank(dateValue1) == false && Utilities.stringIsBlank(dateValue2) == false) {


                                DateTime dt1;
                                DateTime dt2;

                                DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZZ");
                                dt1 = formatter.parseDateTime(dateValue1);
                                dt2 = formatter.parseDateTime(dateValue2);

                                // Zero out hours and mins for day, month and year calculations
                                if (varFunction.getFunctionType().equalsIgnoreCase(DATE_DIFF_IN_DAYS) || varFunction.getFunctionType().equalsIgnoreCase(DATE_DIFF_IN_MONTHS) || varFunction.getFunctionType().equalsIgnoreCase(DATE_DIFF_IN_YEARS)) {
                                    // Without this truncation a span from late evening to early
                                    // the next morning would count as 0 days.
                                    dt1 = dt1.withHourOfDay(0).withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0);
                                    dt2 = dt2.withHourOfDay(0).withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0);
                                }

                                addRuleDebugItem("Function", "     " + getTypeOrValue(listParam.get(0)) + " : " + formatter.print(dt1), true);
                                addRuleDebugItem("Function", "     " + getTypeOrValue(listParam.get(1)) + " : " + formatter.print(dt2), true);

                                switch (varFunction.getFunctionType()) {
                                    case DATE_DIFF_IN_DAYS:
                                        dbResult = (double)Days.daysBetween(dt1, dt2).getDays();
                                        break;
                                    case DATE_DIFF_IN_MONTHS:
                                        dbResult = (double)Months.monthsBetween(dt1, dt2).getMonths();
                                        break;
                                    case DATE_DIFF_IN_YEARS:
                                        dbResult = (double)Years.yearsBetween(dt1, dt2).getYears();
                                        break;
                                    case DATE_DIFF_IN_HOURS:
                                        dbResult = (double)Hours.hoursBetween(dt1, dt2).getHours();
                                        break;
                                    case DATE_DIFF_IN_MINUTES:
                                        dbResult = (double)Minutes.minutesBetween(dt1, dt2).getMinutes();
                                        break;
                                    default:
                                        break;
                                }
                                if (dbResult != 0) {
                                    dbResult = Math.abs(dbResult);
                                }
                            } else {
                                addRuleDebugItem("Function", "     " + getTypeOrValue(listParam.get(0)) + " : " + dateValue1, success);
                                addRuleDebugItem("Function", "     " + getTypeOrValue(listParam.get(1)) + " : " + dateValue2, success);
                            }
                        } else {
                            Utilities.logError("RuleUtilities", "numericOperations() : Not enough parameters for Date functions");
                        }

                        break;

                    default:
						Utilities.logError("RuleUtilities", "numericOperations() : unknown function type : " + varFunction.getFunctionType());
                        break;
                }
            } else {
                Utilities.logError("RuleUtilities", "numericOperations() : function type empty");
            }
        } catch (Exception e) {

            Utilities.logError("RuleUtilities", "numericOperations() : exception :" + e.getMessage());
        }

        // Check for an infinite result of the calc and reset it to 0.
        try {
            // A huge product or a division by a tiny number can overflow to infinity; such results
            // and NaN are stored as 0.
            if (Double.isNaN(dbResult) || Double.isInfinite(dbResult)) {
                dbResult = 0;
            }
        } catch (Exception ex) {
        }

        return dbResult;
    }



    // ==============================         **** CONDITION LOGIC **** 
    // Evaluate all Conditions
    // ==============================

	private Object executeVariableConditionBlock(String dataType, VariableConditionBlock cb) {

		// Evaluates a variable's condition block: "always" matches outright, "any" stops at the
		// first true condition, and "all" stops at the first false one. With any other match type
		// every condition is evaluated and the last one decides. The block's function runs only on
		// a match; otherwise null tells runVariable to try the next block. A block without
		// conditions, other than always, never matches.
		Boolean isTrue = false;
		Object result = null;

        addRuleDebugItem("Block", "Condition Block: " + cb.getMatchType().toUpperCase());

		// Check for ELSE
		if (cb.getMatchType().equalsIgnoreCase(MATCH_TYPE_ALWAYS)) {
			addRuleDebugItem("Condition", "Else [TRUE]", true);
			isTrue = true;

		} else {
			for (Condition cond : cb.getConditions()) {

				// Evaluate the Condition
				isTrue = evaluateCondition(cond);

				if (isTrue) {
					// Break if ANY match is true
					if (cb.getMatchType().equalsIgnoreCase(MATCH_TYPE_ANY)) {
						break;
					}

				} else {
					// Break if ALL must match
					if (cb.getMatchType().equalsIgnoreCase(MATCH_TYPE_ALL)) {
						break;
					}
				}
			}
		}

		// Run the function if the block matched
		if (isTrue) {
            success = true;
            result = executeFunction(dataType, cb.getConditionFunction());
		} else {
			result = null;   // Return null if any condition not met in that block.
		}
		return result;
	}


    /**
     * Runs a rule once: pre-actions first, applied as if matched, then condition blocks in order
     * until one returns true. The result is stored as a Boolean in the field named after the rule,
     * and the rule is marked executed. Blocks that do not match run their else halves, so a later
     * matching block can override them. An executed rule, or one without blocks, returns its
     * stored field value cast to Boolean.
     */
    public boolean runFormRule(FormRule rule) {
        boolean isTrue = false;
        if (rule != null && !rule.isExecuted() && rule.getConditionBlocks() != null) {
            addRuleDebugItem("FormRule", "FormRule : " + rule.getName());
            isTrue = false;
            success = false;
            // Run the pre-actions
            executeActions(rule.getPreactions(), true);

            // Get result of each Execution Block
            for (ConditionBlock cb : rule.getConditionBlocks()) {
                isTrue = executeConditionBlock(cb);
                if (isTrue) {
                    break;
                }
            }
            // Stored under the rule's name; a condition on a field with that key and filter key
            // FormRule reads it back as a Boolean.
            mFields.get(rule.getName()).setValue(isTrue);
            rule.setExecuted(true);
        } else {
            isTrue = (Boolean) mFields.get(rule.getName()).getValue();
        }
        return isTrue;
    }

    /**
     * Runs the first rule whose name matches ignoring case; an unknown name does nothing.
     */
    public void runFormRuleByName(String ruleName) {
        if (mRules != null) {
            for (FormRule r : mRules) {
                if (r.getName().equalsIgnoreCase(ruleName)) {
                    runFormRule(r);
                    return;
                }
            }
        }
    }

    /**
     * Runs, or reads back, the rule named like the field's key. evaluateCondition ignores the
     * returned value and reads the stored field value instead.
     */
    private boolean getFormRuleResult(Field field) {
        for (FormRule r : mRules) {
            if (r.getName().equalsIgnoreCase(field.getFieldKey())) {
                return runFormRule(r);
            }
        }
        return false;
    }

    /**
     * Tests one condition against the field named by its key. A missing or hidden field is false.
     * A field with a value is compared by type: numeric entries, computed labels, date pickers and
     * booleans have their own comparisons, and every other type compares text lists. A field
     * without a value passes only the negative checks. Each evaluated condition adds two debug
     * lines, and exceptions are logged and give false.
     */
    private boolean evaluateCondition(Condition cond) {
        boolean isTrue = false;
        String evaluationResultString = "";
        Field field;
        try {

            if (cond.getKey() == null) {
                return false;
            }
            field = mFields.get(cond.getKey());
            if (field == null || field.isHidden()) {
                Utilities.logInfo("RuleUtilities", "evaluateCondition(): Field null or hidden " + cond.getKey());
            } else {

                // A field backed by a form rule runs that rule first, so a condition can depend on
                // a rule that has not yet run in this pass.
                if(field.getFieldFilterKey() != null) {
                    if (field.getFieldFilterKey().equalsIgnoreCase("FormRule")) {
                        getFormRuleResult(field);
                    }
                }

				if(field.getValue() != null && Utilities.emptyArray(field) == false) {
					// The field type picks the comparison. A Variable field uses its filter key
					// column as the type, or Boolean when it has none and is backed by a form
					// rule, and a RequiredAcknowledgment field compares as Boolean.
					String functionKey = field.getFieldType();
					if (functionKey.equalsIgnoreCase("Variable")) {
						functionKey = field.getFilterKeyColumn();
						if (functionKey == null && field.getFieldFilterKey().equalsIgnoreCase("FormRule")) {
							functionKey = "Boolean";
						}
					}
					if (functionKey.equalsIgnoreCase("RequiredAcknowledgment")) {
						functionKey = "Boolean";
					}

					// This path returns before the debug lines at the end are written, so a
					// notnull check on a field with a value leaves no condition entry.
					if (cond.getEvalType().equalsIgnoreCase(RuleUtilities.HAS_VALUE)) {
						// Special case - check if value exists, value is 0 or 1 (1 means the field must have a value, anything else means it must be empty)
						String condVal = cond.getValues().get(0);
						boolean fieldHasValue = !Utilities.stringIsBlank(field.getValue());
						boolean condValOne = condVal.equalsIgnoreCase("1");
						isTrue = condValOne == fieldHasValue;
						return isTrue;

					} else {
						// Value to compare against; the v* eval types take it from another field.
						Object condValue = null;

						switch (cond.getEvalType()) {
							case VAR_EQUALS:
							case VAR_NOT_EQUAL:
							case VAR_CONTAINS:
							case VAR_DOES_NOT_CONTAIN:
							case VAR_GREATER_THAN:
							case VAR_GREATER_THAN_OR_EQUAL:
							case VAR_LESS_THAN:
							case VAR_LESS_THAN_OR_EQUAL:
								// The other field's raw value is used as it is; a missing field
								// throws, and the catch below makes the condition false. Numeric
								// comparisons cast it to Double, so it must already be one.
								Field varField = mFields.get(cond.getValues().get(0));
								condValue = varField.getValue();
								break;
							default:
								// Fixed values: numeric fields parse the first value, dates take
								// the first value as text, Boolean maps "1" to true and anything
								// else to false, and other types keep the whole list.
								switch (functionKey) {
									case "SingleLineEntryNumeric":
										condValue = condValueAsDouble(cond.getValues());
										break;
									case "DatePicker":
										condValue = cond.getValues().get(0);
										break;
									case "Boolean":
										// Raw value returned will be String form "0"=false, "1"=true, need to convert to boolean
										condValue = cond.getValues().get(0).equalsIgnoreCase("1");
										break;
									default:
										// The values as an ArrayList<String> regardless of field type or number of values.
										condValue = cond.getValues();
										break;
								}
						}

						switch (functionKey) {
							// An unparsable condition value, or a field value that does not
							// convert to a number, makes the condition false. Comparisons use
							// doubles: field "7.5" with gt against "7" is true.
							case "SingleLineEntryNumeric": {
								Double fieldValueNumber = fieldValueAsDouble(field);
								boolean condIsNull = condValue == null;
                                Double condValNumber = (Double)condValue;
                                if(condIsNull || fieldValueNumber == null){
                                    isTrue = false;
                                } else  switch (cond.getEvalType()) {
									case RuleUtilities.EQUALS:
									case RuleUtilities.VAR_EQUALS:
										isTrue =  fieldValueNumber.doubleValue() == condValNumber.doubleValue();
										break;
									case RuleUtilities.NOT_EQUAL:
									case RuleUtilities.VAR_NOT_EQUAL:
										isTrue = fieldValueNumber.doubleValue() != condValNumber.doubleValue();
										break;
									case RuleUtilities.LESS_THAN:
									case RuleUtilities.VAR_LESS_THAN:
										isTrue = fieldValueNumber < condValNumber;
										break;
									case RuleUtilities.LESS_THAN_OR_EQUAL:
									case RuleUtilities.VAR_LESS_THAN_OR_EQUAL:
										isTrue = fieldValueNumber <= condValNumber;
										break;
									case RuleUtilities.GREATER_THAN:
									case RuleUtilities.VAR_GREATER_THAN:
										isTrue = fieldValueNumber > condValNumber;
										break;
									case RuleUtilities.GREATER_THAN_OR_EQUAL:
									case RuleUtilities.VAR_GREATER_THAN_OR_EQUAL:
										isTrue = fieldValueNumber >= condValNumber;
										break;
									default:
										Utilities.logError("RuleUtilities", "evaluateCondition(): Unknown Eval Type for Numeric Check : " + cond.getEvalType() + ", FieldVal = " + field.getValue() + ", condVal = " + condValNumber + ", fieldKey = " + field.getFieldKey());
										isTrue = false;
										break;
								}
								evaluationResultString = fieldValueNumber + " " + RuleUtilities.getFunctionReadable(cond.getEvalType()) + " " + condValNumber;
								break;
							}

							// A computed label compares as a number when its filtered value is
							// numeric, taking the condition value from a String, a Double or the
							// first list item; for example value "12" with lt against "20" is
							// true. Otherwise it compares as text, with equals and contains tests
							// only.
							case "ComputedLabel":
								if (Utilities.isNumeric(field.getFilteredValue())) {
									Double fieldValueNumber = fieldValueAsDouble(field);
									Double condValNumber;
									if (condValue instanceof String) {
										condValNumber = Double.parseDouble((String) condValue);
									} else if (condValue instanceof Double) {
										condValNumber = (Double) condValue;
									} else if (condValue instanceof ArrayList) {
										condValNumber = condValueAsDouble((ArrayList<String>) condValue);
									} else {
										condValNumber = 0.0;
									}
									switch (cond.getEvalType()) {
										case RuleUtilities.EQUALS:
										case RuleUtilities.VAR_EQUALS:
											isTrue = fieldValueNumber.doubleValue() == condValNumber.doubleValue();
											break;
										case RuleUtilities.NOT_EQUAL:
										case RuleUtilities.VAR_NOT_EQUAL:
											isTrue = fieldValueNumber.doubleValue() != condValNumber.doubleValue();
											break;
										case RuleUtilities.LESS_THAN:
										case RuleUtilities.VAR_LESS_THAN:
											isTrue = fieldValueNumber < condValNumber;
											break;
										case RuleUtilities.LESS_THAN_OR_EQUAL:
										case RuleUtilities.VAR_LESS_THAN_OR_EQUAL:
											isTrue = fieldValueNumber <= condValNumber;
											break;
										case RuleUtilities.GREATER_THAN:
										case RuleUtilities.VAR_GREATER_THAN:
											isTrue = fieldValueNumber > condValNumber;
											break;
										case RuleUtilities.GREATER_THAN_OR_EQUAL:
										case RuleUtilities.VAR_GREATER_THAN_OR_EQUAL:
											isTrue = fieldValueNumber >= condValNumber;
											break;
										default:
											Utilities.logError("RuleUtilities", "evaluateCondition(): Unknown Eval Type for Computed Check Numeric: " + cond.getEvalType() + ", FieldVal = " + field.getValue() + ", condVal = " + condValNumber + ", fieldKey = " + field.getFieldKey());
											isTrue = false;
											break;
									}
									evaluationResultString = fieldValueNumber + " " + RuleUtilities.getFunctionReadable(cond.getEvalType()) + " " + condValNumber;
								} else {
									ArrayList<String> valArray;
									if (condValue instanceof String) {
										valArray = new ArrayList<String>();
										valArray.add((String) condValue);
									} else {
										valArray = (ArrayList<String>) condValue;
									}
									switch (cond.getEvalType()) {
										case RuleUtilities.EQUALS:
										case RuleUtilities.VAR_EQUALS:
											isTrue = stringEquals(field, valArray);
											break;
										case RuleUtilities.NOT_EQUAL:
										case RuleUtilities.VAR_NOT_EQUAL:
											isTrue = !stringEquals(field, valArray);
											break;
										case RuleUtilities.CONTAINS:
										case RuleUtilities.VAR_CONTAINS:
											isTrue = stringContains(field, valArray);
											break;
										case RuleUtilities.DOES_NOT_CONTAIN:
										case RuleUtilities.VAR_DOES_NOT_CONTAIN:
											isTrue = !stringContains(field, valArray);
											break;
										default:
											Utilities.logError("RuleUtilities", "evaluateCondition(): Unknown Eval Type for Computed Check String: " + cond.getEvalType() + ", FieldVal = " + field.getValue() + ", fieldKey = " + field.getFieldKey());
											isTrue = false;
											break;
									}
									evaluationResultString = empty((String) field.getValue()) + " " + RuleUtilities.getFunctionReadable(cond.getEvalType()) + " " + Utilities.commaDelimitedList(cond.getValues());
								}
								break;

							case "DatePicker":
								if (cond.getEvalType().equalsIgnoreCase(RuleUtilities.HAS_VALUE)) {
									String condVal = cond.getValues().get(0);
									isTrue = condVal.equalsIgnoreCase("1");
								} else {
									// Both sides are read with one pattern: HH:mm for fields that
									// allow time, after passing the field value through
									// ISO8601Parser.parse24Hours, and yyyy-MM-dd otherwise. A
									// condition value in another shape throws, and the condition
									// is false.
									String fieldValue = field.getFilteredValue();
									GregorianCalendar fieldDate = new GregorianCalendar();
									GregorianCalendar condDate = new GregorianCalendar();
									if (!Utilities.stringIsBlank(fieldValue) && !Utilities.stringIsBlank(condValue)) {

										SimpleDateFormat formatter = null;
										if (field.getAllowTime()) {
											formatter = new SimpleDateFormat("HH:mm");    // TimePicker gets HH:mm format.
											fieldDate.setTime(formatter.parse(ISO8601Parser.parse24Hours(fieldValue)));
										} else {
											formatter = new SimpleDateFormat("yyyy-MM-dd");
											fieldDate.setTime(formatter.parse(fieldValue));
										}
										condDate.setTime(formatter.parse((String) condValue));

										// Both calendars get the same fixed year, day and month,
										// so only the time of day differs between them.
										if (field.getAllowTime()) {
											fieldDate.set(Calendar.YEAR, 1981);
											fieldDate.set(Calendar.DATE, 1);
											fieldDate.set(Calendar.MONTH, 3);

											condDate.set(Calendar.YEAR, 1981);
											condDate.set(Calendar.DATE, 1);
											condDate.set(Calendar.MONTH, 3);

										} else {
											// Zeroes the hour, minute and second fields on both
											// sides, so the comparison rests on the calendar day.
											fieldDate.set(Calendar.HOUR, 0);
											fieldDate.set(Calendar.MINUTE, 0);
											fieldDate.set(Calendar.SECOND, 0);

											condDate.set(Calendar.HOUR, 0);
											condDate.set(Calendar.MINUTE, 0);
											condDate.set(Calendar.SECOND, 0);
										}

										// These strings feed the debug line only; the comparison
										// uses the calendars.
										String fieldDateStr = formatter.format(fieldDate.getTime());
										String condDateStr = formatter.format(condDate.getTime());

										switch (cond.getEvalType()) {
											case RuleUtilities.EQUALS:
											case RuleUtilities.VAR_EQUALS:
												isTrue = fieldDate.equals(condDate);
												break;
											case RuleUtilities.NOT_EQUAL:
											case RuleUtilities.VAR_NOT_EQUAL:
												isTrue = !fieldDate.equals(condDate);
												break;
											case RuleUtilities.LESS_THAN:
											case RuleUtilities.VAR_LESS_THAN:
												isTrue = fieldDate.before(condDate);
												break;
											case RuleUtilities.LESS_THAN_OR_EQUAL:
											case RuleUtilities.VAR_LESS_THAN_OR_EQUAL:
												isTrue = fieldDate.before(condDate) || fieldDate.equals(condDate);
												break;
											case RuleUtilities.GREATER_THAN:
											case RuleUtilities.VAR_GREATER_THAN:
												isTrue = fieldDate.after(condDate);
												break;
											case RuleUtilities.GREATER_THAN_OR_EQUAL:
											case RuleUtilities.VAR_GREATER_THAN_OR_EQUAL:
												isTrue = fieldDate.after(condDate) || fieldDate.equals(condDate);
												break;
											default:
												Utilities.logError("RuleUtilities", "evaluateCondition(): Unknown Eval Type for Date Check String: " + cond.getEvalType() + ", FieldVal = " + field.getValue() + ", fieldKey = " + field.getFieldKey());
												isTrue = false;
												break;
										}
										evaluationResultString = empty(fieldDateStr) + " " + RuleUtilities.getFunctionReadable(cond.getEvalType()) + " " + condDateStr;
									} else {
										// A blank field or condition value makes every date
										// comparison false, ne included.
										isTrue = false;
										if (!Utilities.stringIsBlank(fieldValue)) {
											evaluationResultString = empty(fieldDate.toString()) + " " + RuleUtilities.getFunctionReadable(cond.getEvalType()) + " Null";
										}
									}
								}
								break;

							// Both sides must be Boolean objects: the condition side is built from
							// "1", and the field value is cast directly, so a field holding a
							// String throws and the condition is false. Only eq and ne are
							// supported.
							case "Boolean":
								evaluationResultString = String.valueOf(field.getValue()) + " " + RuleUtilities.getFunctionReadable(cond.getEvalType()) + " " + String.valueOf(condValue);

								switch (cond.getEvalType()) {
									case RuleUtilities.EQUALS:
									case RuleUtilities.VAR_EQUALS:
										isTrue = ((Boolean) field.getValue()).booleanValue() == ((Boolean) condValue).booleanValue();
										break;
									case RuleUtilities.NOT_EQUAL:
									case RuleUtilities.VAR_NOT_EQUAL:
										isTrue = ((Boolean) field.getValue()).booleanValue() != ((Boolean) condValue).booleanValue();
										break;
									default:
										Utilities.logError("RuleUtilities", "evaluateCondition(): Unknown Eval Type for Boolean Check String: " + cond.getEvalType() + ", FieldVal = " + field.getValue() + ", fieldKey = " + field.getFieldKey());
										isTrue = false;
										break;
								}
								break;

							// Text comparisons over the field's values: eq and ne match whole
							// values ignoring case and outer spaces, in and nin match substrings,
							// and one, all and none use containsAny and containsAll. Example:
							// field [Red, Blue] with eq against [blue] is true, because one
							// whole-value match is enough.
							default: {
								ArrayList<String> valArray;
								if (condValue instanceof String) {
									valArray = new ArrayList<String>();
									valArray.add((String) condValue);
								} else {
									valArray = (ArrayList<String>) condValue;
								}
								switch (cond.getEvalType()) {
									case RuleUtilities.EQUALS:
									case RuleUtilities.VAR_EQUALS:
										isTrue = stringEquals(field, valArray);
										break;
									case RuleUtilities.NOT_EQUAL:
									case RuleUtilities.VAR_NOT_EQUAL:
										isTrue = !stringEquals(field, valArray);
										break;
									case RuleUtilities.CONTAINS:
									case RuleUtilities.VAR_CONTAINS:
										isTrue = stringContains(field, valArray);
										break;
									case RuleUtilities.DOES_NOT_CONTAIN:
									case RuleUtilities.VAR_DOES_NOT_CONTAIN:
										isTrue = !stringContains(field, valArray);
										break;
									case RuleUtilities.HAS_ANY_ONE_OF:
										isTrue = containsAny(field, valArray);
										break;
									case RuleUtilities.HAS_ALL_OF:
										isTrue = containsAll(field, valArray);
										break;
									case RuleUtilities.HAS_NONE_OF:
										isTrue = !containsAny(field, valArray);
										break;
									default:
										Utilities.logError("RuleUtilities", "evaluateCondition(): Unknown Eval Type for String Check String: " + cond.getEvalType() + ", FieldVal = " + field.getValue() + ", fieldKey = " + field.getFieldKey());
										isTrue = false;
										break;
								}
								evaluationResultString = empty(field.getFilteredValue()) + " " + RuleUtilities.getFunctionReadable(cond.getEvalType()) + " " + Utilities.commaDelimitedList(valArray);

								break;
							}
						}
					}
				} else {
					// No value: only the negative checks are true
					switch (cond.getEvalType()) {
						// A blank value passes ne, nin and none, since it holds none of the listed
						// values; eq, in and comparisons are false.
						case RuleUtilities.NOT_EQUAL:
						case RuleUtilities.VAR_NOT_EQUAL:
						case RuleUtilities.DOES_NOT_CONTAIN:
						case RuleUtilities.VAR_DOES_NOT_CONTAIN:
						case RuleUtilities.HAS_NONE_OF:
							isTrue = true;
							break;
						case RuleUtilities.HAS_VALUE:
							String condVal = cond.getValues().get(0);
							if (condVal.equalsIgnoreCase("1")) {
								isTrue = false;
							} else {
								isTrue = true;
							}
							break;
						default:
							isTrue = false;
							break;
					}

                    if (field.getValue() == null || Utilities.emptyArray(field)) {
                        evaluationResultString = "NULL" + " " + RuleUtilities.getFunctionReadable(cond.getEvalType()) + " " + Utilities.commaDelimitedList(cond.getValues());
                    }
                }
			}
			// Two debug entries per condition: the condition as written, then the values actually
			// compared.
			addRuleDebugItem("Condition", "If (" + cond.getKey() + " " + RuleUtilities.getFunctionReadable(cond.getEvalType()) + " " + Utilities.commaDelimitedList(cond.getValues()) + ") [" + String.valueOf(isTrue).toUpperCase() + "]", isTrue);
			addRuleDebugItem("Condition", "     " + evaluationResultString, isTrue);
        } catch (Exception ex) {
            Utilities.logException(ex);
            Utilities.logError("RuleUtilities", "evaluateCondition(),  cond.getKey() = " + cond.getKey() + ", cond.getValues() = " +cond.getValues() + ", Exception : " + ex.getMessage());
			isTrue = false;
        }
        return isTrue;
    }


	/**
	 * For a list value, true only when every condition value matches some item ignoring case and
	 * outer spaces: [A, B, C] against [a, c] is true, and against [a, d] is false. For a single
	 * value, true when it equals any condition value, so it acts like containsAny. An empty
	 * condition list gives false in both cases.
	 */
	public static Boolean containsAll(Field field, ArrayList<String> conditionValues) { // field has all the conditionValues
		boolean contains = true;
		Object fieldObj = field.getValue();
		if(fieldObj instanceof ArrayList) {
			ArrayList<String> fieldValues = fieldValueAsStringArray(field);
			contains = false;
			for (String cValue : conditionValues) {
				boolean found = false;
				for (String fValue : fieldValues) {
					if (fValue.trim().equalsIgnoreCase(cValue.trim())) {
						found = true;
						break;
					}
				}
				contains = found;
				if (!found) {
					break;
				}
			}
		} else {
			contains = false;
			String fValue = field.getFilteredValue();
			for (String cValue : conditionValues) {
				if (fValue.trim().equalsIgnoreCase(cValue.trim())) {
					contains = true;
					break;
				}
			}
		}
		return contains;
	}

	/**
	 * True when any condition value matches any list item, or the single value, ignoring case and
	 * outer spaces; an empty condition list gives false.
	 */
	public static Boolean containsAny(Field field, ArrayList<String> conditionValues) { // field has one or more of the condValue
		boolean contains = true;
		Object fieldObj = field.getValue();
		if(fieldObj instanceof ArrayList) {
			ArrayList<String> fieldValues = fieldValueAsStringArray(field);
			contains = false;
			for (String cValue : conditionValues) {
				boolean found = false;
				for (String fValue : fieldValues) {
					if (fValue.trim().equalsIgnoreCase(cValue.trim())) {
						found = true;
						break;
					}
				}
				if (found) {
					contains = true;
					break;
				}
			}
		} else {
			contains = false;
			String fValue = field.getFilteredValue();
			for (String cValue : conditionValues) {
				if (fValue.trim().equalsIgnoreCase(cValue.trim())) {
					contains = true;
					break;
				}
			}
		}
		return contains;
	}

    /**
     * Substring match ignoring case: true when any field item contains any condition value, so
     * [Redwood] contains "wood". Outer spaces are not trimmed here, unlike the equality checks.
     */
    public static Boolean stringContains(Field field, ArrayList<String> conditionValues) { // field has content one or more of the condValue
        boolean contains = true;
        Object fieldObj = field.getValue();
        if(fieldObj instanceof ArrayList) {
            ArrayList<String> fieldValues = fieldValueAsStringArray(field);
            contains = false;
            for (String cValue : conditionValues) {
                boolean found = false;
                for (String fValue : fieldValues) {
                    if (fValue.toLowerCase().contains(cValue.toLowerCase())) {
                        found = true;
                        break;
                    }
                }
                if (found) {
                    contains = true;
                    break;
                }
            }
        } else {
            contains = false;
            String fValue = field.getFilteredValue();
            for (String cValue : conditionValues) {
                if (fValue.toLowerCase().contains(cValue.toLowerCase())) {
                    contains = true;
                    break;
                }
            }
        }
        return contains;
    }

    /**
     * The same substring test for a single condition value, over each list item or the filtered
     * single value.
     */
    public static Boolean stringContains(Field field, String conditionValue) { // field contains conditionValue
        boolean contains = true;
        Object fieldObj = field.getValue();
        if(fieldObj instanceof ArrayList) {
            ArrayList<String> fieldValues = fieldValueAsStringArray(field);
            contains = false;
            for (String fValue : fieldValues) {
                if (fValue.toLowerCase().contains(conditionValue.toLowerCase())) {
                    contains = true;
                    break;
                }
            }
        } else {
            contains = false;
            String fValue = field.getFilteredValue();
            if (fValue.toLowerCase().contains(conditionValue.toLowerCase())) {
                contains = true;
            }
        }
        return contains;
    }

    /**
     * A String goes to stringEqualsStr and a list to stringEqualsList; any other condition value,
     * null included, gives false.
     */
    public static Boolean stringEquals(Field field, Object conditionValue) {
        Boolean equals = false;
        if(conditionValue instanceof String) {
            equals = stringEqualsStr(field, (String)conditionValue);
        } else if(conditionValue instanceof ArrayList){
            equals = stringEqualsList(field, (ArrayList<String>)conditionValue);
        }
        return equals;
    }

    /**
     * True when any list item, or the single value, equals any condition value ignoring case and
     * outer spaces, which is the same test containsAny makes.
     */
    public static Boolean stringEqualsList(Field field, ArrayList<String> conditionValues) {   // field is exactly as it is in conditionValue
        boolean contains = true;
        Object fieldObj = field.getValue();
        if(fieldObj instanceof ArrayList) {
            ArrayList<String> fieldValues = fieldValueAsStringArray(field);
            contains = false;
            for (String cValue : conditionValues) {
                boolean found = false;
                for (String fValue : fieldValues) {
                    if (fValue.trim().equalsIgnoreCase(cValue.trim())) {
                        found = true;
                        break;
                    }
                }
                if (found) {
                    contains = true;
                    break;
                }
            }
        } else {
            contains = false;
            String fValue = field.getFilteredValue();
            for (String cValue : conditionValues) {
                if (fValue.trim().equalsIgnoreCase(cValue.trim())) {
                    contains = true;
                    break;
                }
            }
        }
        return contains;
    }

    /**
     * True when the single value, or any item of a list value, equals conditionValue ignoring case
     * and outer spaces.
     */
    public static Boolean stringEqualsStr(Field field, String conditionValue) {   // field is exactly as it is in conditionValue
        boolean contains = true;
        Object fieldObj = field.getValue();
        if(fieldObj instanceof ArrayList) {
            ArrayList<String> fieldValues = fieldValueAsStringArray(field);
            contains = false;
            for (String fValue : fieldValues) {
                if (fValue.trim().equalsIgnoreCase(conditionValue.trim())) {
                    contains = true;
                    break;
                }
            }
        } else {
            contains = false;
            String fValue = field.getFilteredValue();
            if (fValue.trim().equalsIgnoreCase(conditionValue.trim())) {
                contains = true;
            }
        }
        return contains;
    }

	/**
	 * Parses only the first condition value. An empty list or unparsable text gives null, which
	 * the numeric comparison treats as false.
	 */
	public static Double condValueAsDouble(ArrayList<String> condValues) {
        Double condValNumber = null;
		if(condValues != null && condValues.size() > 0) {
            try {
                condValNumber = Double.parseDouble(condValues.get(0));
            } catch (Exception e) {
            }
        }
		return condValNumber;
    }

    /**
     * Converts a field value for numeric comparison: Boolean true is 1.0 and false 0.0, Strings
     * are parsed, and Double and Integer are passed through. Lists, blank values, unparsable
     * Strings and other types such as Long give null.
     */
    public static Double fieldValueAsDouble(Field field) {
        Double retVal = null;
        Object fieldObj = field.getValue();
        if(fieldObj != null) {
            try {
                if(!Utilities.stringIsBlank(fieldObj)) {
                    if (fieldObj instanceof ArrayList<?>) {
                        retVal = null;
                    } else if (fieldObj instanceof Boolean) {
                        retVal = ((Boolean)fieldObj).booleanValue() ? 1.0 : 0.0;
                    } else if (fieldObj instanceof String) {
                        try {
                            retVal = Double.parseDouble((String) field.getValue());
                        } catch (Exception e) {
                            Utilities.logException(e);
                            Utilities.logError("RuleUtilities", "fieldValueAsDouble(): Error converting String value to Double - " + field.getValue() + ", fieldKey = " + field.getFieldKey());
                        }
                    } else if (fieldObj instanceof Double) {
                        retVal = (Double) field.getValue();
                    } else if (fieldObj instanceof Integer) {
                        retVal = ((Integer) field.getValue()).doubleValue();
                    } else {
                        // Error!!
                        Utilities.logError("RuleUtilities", "fieldValueAsDouble() : Error determining input data type (String, Integer, etc)");
                    }
                }
            } catch (Exception e) {
                Utilities.logException(e);
                Utilities.logError("RuleUtilities", "fieldValueAsDouble(): Error converting String value to Double - " + field.getValue() + ", fieldKey = " + field.getFieldKey());
            }
        }
        return retVal;
    }


    /**
     * Turns a field value into a string list. A list holding Strings is returned as the field's
     * own list, a list of DataSource items is converted, and a Boolean, String, Double or Integer
     * becomes a one-item list. Null, an empty list, a list of other items and other types give
     * null.
     */
    public static ArrayList<String> fieldValueAsStringArray(Field field) {
        ArrayList<String> retval = null;
        Object fieldObj = field.getValue();
        if(fieldObj != null) {
            if (fieldObj instanceof ArrayList<?>) {
                ArrayList<?> mValue = ((ArrayList<?>) fieldObj);
                if (mValue.size() > 0) {
                    if (mValue.get(0) instanceof String) {
                        retval = (ArrayList<String>) mValue;
                    } else if (mValue.get(0) instanceof DataSource) {
                        retval = DataSource.getValuesAsList((ArrayList<DataSource>) mValue);
                    }
                }
            } else if (fieldObj instanceof Boolean) {
                retval = new ArrayList<String>();
                retval.add(fieldObj.toString());
            } else if (fieldObj instanceof String) {
                retval = new ArrayList<String>();
                retval.add(((String) fieldObj));
            } else if (fieldObj instanceof Double) {
                retval = new ArrayList<String>();
                retval.add(fieldObj.toString());
            } else if (fieldObj instanceof Integer) {
                retval = new ArrayList<String>();
                retval.add(fieldObj.toString());
            } else {
                // Error!!
                Utilities.logError("RuleUtilities", "fieldValueAsStringArray() : Error determining input data type (String, Integer, etc)");
            }
        }
        return retval;
    }






	/**
	 * Evaluates a form rule block and runs its actions, returning true only when a non-always
	 * block matches. An always block runs its actions as matched but returns false, so runFormRule
	 * goes on to later blocks and stores false unless one of them matches. A non-matching block
	 * runs the else halves of its actions. With any other match type all conditions are evaluated
	 * and the last one decides.
	 */
	private boolean executeConditionBlock(ConditionBlock cb) {

		Boolean isTrue = false;

		addRuleDebugItem("Block","Condition Block: " + cb.getMatchType().toUpperCase());

		// Check for ELSE
		if (cb.getMatchType().equalsIgnoreCase(MATCH_TYPE_ALWAYS)) {
			addRuleDebugItem("Condition", "Else [TRUE]", true);
            success = true;
            executeActions(cb.getActions(), true);

		} else if (cb.getConditions() != null) {
			for (Condition cond : cb.getConditions()) {

				// Evaluate the Condition
				isTrue = evaluateCondition(cond);

				if (isTrue) {
					// Break if ANY match is true
					if (cb.getMatchType().equalsIgnoreCase(MATCH_TYPE_ANY)) {
						break;
					}

				} else {
					// Break if ALL must match
					if (cb.getMatchType().equalsIgnoreCase(MATCH_TYPE_ALL)) {
						break;
					}
				}
			}

			// Run the actions for the matched or the unmatched case
			if (isTrue) {
                success = true;
                executeActions(cb.getActions(), true);
				return true;
			} else {
				executeActions(cb.getActions(), false);
			}
		}
		return false;
	}

	/**
	 * Maps exactly "setColorRed", "setColorGreen", "setColorBlue" and "setColorYellow"
	 * (case-sensitive) to alert colors, and anything else, clearColor included, to
	 * AlertColor.NONE. The section then recolors itself using the views in mFormFields, and errors
	 * are logged.
	 */
	private void setSectionColor(String sectionKey, String action) {
		AlertColor alertColor = AlertColor.NONE;
        try {
            switch(action) {
                case "setColorRed":
                    alertColor = AlertColor.ERROR;
                    break;
                case "setColorGreen":
                    alertColor = AlertColor.SUCCESS;
                    break;
                case "setColorBlue":
                    alertColor = AlertColor.INFO;
                    break;
                case "setColorYellow":
                    alertColor = AlertColor.WARNING;
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            Log.i("RuleUtilities", "setColor(), Incorrect color specified : " + action);
        }
        
        Section section = mSections.get(sectionKey);
        if(section != null && alertColor != null) {
            try {
            	section.setColor(alertColor,mFormFields);
            } catch (Exception e) {
                Log.i("RuleUtilities", "setColor(), Error Setting Color for section  : " + sectionKey);
            }
        }
        
	}
	
	/**
	 * The same color mapping for a field: its background and font colors are copied from the alert
	 * color and the view is re-rendered. When the key names no field, a section with that key is
	 * colored instead.
	 */
	private void setColor(String fieldName, String action, View view) {
		AlertColor alertColor = AlertColor.NONE;
        try {
            switch(action) {
                case "setColorRed":
                    alertColor = AlertColor.ERROR;
                    break;
                case "setColorGreen":
                    alertColor = AlertColor.SUCCESS;
                    break;
                case "setColorBlue":
                    alertColor = AlertColor.INFO;
                    break;
                case "setColorYellow":
                    alertColor = AlertColor.WARNING;
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            Log.i("RuleUtilities", "setColor(), Incorrect color specified : " + action);
        }
        
        Field field = mFields.get(fieldName);
        if (field != null) {
	        if(alertColor != null) {
	            try {
					field.setBgColor(alertColor.getBgColor());
					field.setFontColor(alertColor.getFontColor());
	
	                FieldRefreshListener fieldRenderListener = (FieldRefreshListener) view;
	                fieldRenderListener.render(field);
	            } catch (Exception e) {
	                Log.i("RuleUtilities", "setColor(), Error Setting Color for field : " + fieldName);
	            }
	        }
        } else {
        	// Try to set color on section if no field was found.
        	Section section = mSections.get(fieldName);
            if(section != null && alertColor != null) {
                try {
                	section.setColor(alertColor,mFormFields);
                } catch (Exception e) {
                    Log.i("RuleUtilities", "setColor(), Error Setting Color for section  : " + fieldName);
                }
            }
        }
    }

    /**
     * Form rule counterpart of performAction, with the same target handling and model updates. For
     * on-screen fields it also handles setColor and clearColor through setColor, but not setalert
     * or clearalert. Each call ends with an Action debug item flagged with success.
     */
    public void performFormRuleAction(String fieldName, String fieldMethod) {

        Section section = mSections.get(fieldName);
        boolean isSection = false;
        if (section != null) {
            isSection = true;
        }

        View view = mFormFields.get(fieldName);
        if (view != null) {
            // Apply to the Field in the UI
            if (isSection) {
                if (SECTION_HIDDEN.equalsIgnoreCase(fieldMethod) || HIDDEN.equalsIgnoreCase(fieldMethod)|| HIDE.equalsIgnoreCase(fieldMethod)) {
                    hideSectionFields(section, view);
                } else if (SECTION_VISIBLE.equalsIgnoreCase(fieldMethod) ||  VISIBLE.equalsIgnoreCase(fieldMethod) || SHOW.equalsIgnoreCase(fieldMethod)) {
                    showSectionFields(section, view);
                } else if (ENABLED.equalsIgnoreCase(fieldMethod) || ENABLE.equalsIgnoreCase(fieldMethod)) {
                    enableSectionFields(section);
                } else if (DISABLE.equalsIgnoreCase(fieldMethod) || DISABLED.equalsIgnoreCase(fieldMethod)) {
                    disableSectionFields(section);
                } else if (REQUIRED.equalsIgnoreCase(fieldMethod)) {
                    requiredSectionFields(section);
                } else if (NOT_REQUIRED.equalsIgnoreCase(fieldMethod)) {
                    notRequiredSectionFields(section);
                } else if(SET_COLOR.equalsIgnoreCase(fieldMethod) || fieldMethod.contains(SET_COLOR) || CLEAR_COLOR.equalsIgnoreCase(fieldMethod)) {
                    setSectionColor(fieldName,fieldMethod);
                } else {
                    Log.i("RuleUtilities", "performAction : unknown action: " + fieldMethod);
                }
            } else {
                if (HIDDEN.equalsIgnoreCase(fieldMethod) || HIDE.equalsIgnoreCase(fieldMethod)) {
                    hideField(fieldName, view);
                } else if (VISIBLE.equalsIgnoreCase(fieldMethod) || SHOW.equalsIgnoreCase(fieldMethod)) {
                    showField(fieldName, view);
                } else if (REQUIRED.equalsIgnoreCase(fieldMethod)) {
                    requiredField(fieldName, view);
                } else if (NOT_REQUIRED.equalsIgnoreCase(fieldMethod)) {
                    notRequiredField(fieldName, view);
                } else if (ENABLED.equalsIgnoreCase(fieldMethod) || ENABLE.equalsIgnoreCase(fieldMethod)) {
                    enableField(fieldName, view);
                } else if (DISABLE.equalsIgnoreCase(fieldMethod) || DISABLED.equalsIgnoreCase(fieldMethod)) {
                    disableField(fieldName, view);
                } else if (RESET_BG_COLOR.equalsIgnoreCase(fieldMethod)) {
                    bgColor(fieldName, "", view);
                } else if (RESET_FONT_COLOR.equalsIgnoreCase(fieldMethod)) {
                    fontColor(fieldName, "", view);
                } else if (fieldMethod.contains(BG_COLOR)) {
                    bgColor(fieldName, fieldMethod, view);
                } else if (fieldMethod.contains(FONT_COLOR)) {
                    fontColor(fieldName, fieldMethod, view);
                } else if(fieldMethod.contains(SET_COLOR)) {
                    setColor(fieldName,fieldMethod, view);
                } else if(CLEAR_COLOR.equalsIgnoreCase(fieldMethod)) {
                    setColor(fieldName,CLEAR_COLOR,view);
                } else if (fieldMethod.contains(LABEL_TEXT)) {
                    setLabelText(fieldName, fieldMethod, view);
                } else if(fieldMethod.toLowerCase().contains(HIDE_ON_REPORT.toLowerCase())) {
                    hideOnReport(fieldName, fieldMethod);
                } else if(fieldMethod.toLowerCase().contains(SHOW_ON_REPORT.toLowerCase())) {
                    showOnReport(fieldName);
                } else {
                    Log.i("RuleUtilities", "performAction : unknown action: " + fieldMethod);
                } 
			}
        } else {

            // The field is not in the UI. Apply it to the underlying Model.
            if (isSection) {
                if (isSection && (SECTION_HIDDEN.equalsIgnoreCase(fieldMethod) || HIDDEN.equalsIgnoreCase(fieldMethod)|| HIDE.equalsIgnoreCase(fieldMethod))) {
                    hideSectionFieldsOffForm(section);
                } else if (isSection && (SECTION_VISIBLE.equalsIgnoreCase(fieldMethod) ||  VISIBLE.equalsIgnoreCase(fieldMethod) || SHOW.equalsIgnoreCase(fieldMethod))) {
                    showSectionFieldsOffForm(section);
                } else {
                     Utilities.logInfo("RuleUtilities:performAction", "unknown action: " + fieldMethod);
                }

            } else {

	            Field field = mFields.get(fieldName);
                if (field != null) {
                    if (HIDDEN.equalsIgnoreCase(fieldMethod) || HIDE.equalsIgnoreCase(fieldMethod)) {
                        field.setHidden(true);
                    } else if (VISIBLE.equalsIgnoreCase(fieldMethod) ||  SHOW.equalsIgnoreCase(fieldMethod)) {
                        field.setHidden(false);
                    } else if (REQUIRED.equalsIgnoreCase(fieldMethod)) {
                        field.setRequired(true);
                    } else if (NOT_REQUIRED.equalsIgnoreCase(fieldMethod)) {
                        field.setRequired(false);
                    } else if (ENABLED.equalsIgnoreCase(fieldMethod) || ENABLE.equalsIgnoreCase(fieldMethod)) {
                        field.setEnabled(true);
                    } else if (DISABLED.equalsIgnoreCase(fieldMethod) || DISABLE.equalsIgnoreCase(fieldMethod)) {
                        field.setEnabled(false);
                    } else if (fieldMethod.toLowerCase().contains(HIDE_ON_REPORT.toLowerCase())) {
                        hideOnReport(fieldName, fieldMethod);
                    } else if(fieldMethod.toLowerCase().contains(SHOW_ON_REPORT.toLowerCase())) {
                        showOnReport(fieldName);
                    } else {
                        Utilities.logInfo("RuleUtilities:performAction", "unknown action: " + fieldMethod);
                    }
                } else {
                    Utilities.logError("RuleUtilities", "performAction() : Error - can't find the field " + fieldName + " to " + fieldMethod, false);
                }
            }
        }
        // Written after the action, flagged with success as the current rule run left it.
        addRuleDebugItem("Action","Action " + fieldMethod.toUpperCase() + " " + fieldName,success);
    }

    /**
     * Runs a block's actions for a matched (true) or unmatched (false) block. Paired actions
     * resolve to their first half when matched and their second half otherwise, and they add their
     * alerts in both cases. Plain actions run only when matched; when unmatched, their alerts are
     * removed from the current form's alert list instead. Example: hideelseshow hides the targets
     * on a match and shows them otherwise, while a plain hide does nothing on a miss.
     */
    private void executeActions(ArrayList<Action> actions, boolean conditionResult) {
        String action;
        boolean addAction = false;

        if(actions != null) {
            for (Action a : actions) {
                action = a.getAction();
                addAction = true;
                if (conditionResult) {
                    switch (a.getAction()) {
                        case SHOW_ELSE_HIDE:
                            action = SHOW;
                            break;
                        case HIDE_ELSE_SHOW:
                            action = HIDE;
                            break;
                        case ENABLE_ELSE_DISABLE:
                            action = ENABLE;
                            break;
                        case DISABLE_ELSE_ENABLE:
                            action = DISABLE;
                            break;
                        case REQUIRED_ELSE_NOT_REQUIRED:
                            action = REQUIRED;
                            break;
                        case NOTREQUIRED_ELSE_REQUIRED:
                            action = NOT_REQUIRED;
                            break;
                        default:
                            break;
                    }
                } else {
                    switch (a.getAction()) {
                        case HIDE_ELSE_SHOW:
                            action = SHOW;
                            break;
                        case SHOW_ELSE_HIDE:
                            action = HIDE;
                            break;
                        case ENABLE_ELSE_DISABLE:
                            action = DISABLE;
                            break;
                        case DISABLE_ELSE_ENABLE:
                            action = ENABLE;
                            break;
                        case REQUIRED_ELSE_NOT_REQUIRED:
                            action = NOT_REQUIRED;
                            break;
                        case NOTREQUIRED_ELSE_REQUIRED:
                            action = REQUIRED;
                            break;
                        default:
                            addAction = false;
                            break;
                    }
                }

                // if addAction is false and we are runnning the 'else' [false] block, need to check for alerts and remove any from the array that were added while ConditionResult was true.
                if (addAction == false && conditionResult == false) {
                    if (a.getAlerts() != null) {
                        for (Alert ruleAlert : a.getAlerts()) {
                            // Alerts live on the form held by GlobalState, so a current form must
                            // be set there before rules with alerts run.
                            Form.removeAlertResult(GlobalState.getInstance().currentForm.getAlertResults(), ruleAlert);
                        }
                    }
                } else {
                    if (a.getTargetKeys() != null) {
                        for (String key : a.getTargetKeys()) {
                            performFormRuleAction(key, action);
                        }
                    }
                    if (a.getAlerts() != null) {
                        for (Alert ruleAlert : a.getAlerts()) {
                            Form.addAlertResult(GlobalState.getInstance().currentForm.getAlertResults(), ruleAlert);
                        }
                    }
                }
            }
        }
    }


    /**
     * Turns a stored eval code into debug text, so "ge" gives ">=" and "vin" gives "CONTAINS".
     * Unknown codes come back as "[UNKNOWN - code]", and a null code throws, as any switch on a
     * null String does.
     */
    public static String getFunctionReadable(String function) {
        switch (function) {
            case RuleUtilities.EQUALS:
                return RuleUtilities.EQ;
            case RuleUtilities.VAR_EQUALS:
                return RuleUtilities.VEQ;
            case RuleUtilities.NOT_EQUAL:
                return RuleUtilities.NE;
            case RuleUtilities.VAR_NOT_EQUAL:
                return RuleUtilities.VNE;
            case RuleUtilities.HAS_VALUE:
                return RuleUtilities.NOTNULL;
            case RuleUtilities.CONTAINS:
                return RuleUtilities.IN;
            case RuleUtilities.VAR_CONTAINS:
                return RuleUtilities.IN;
            case RuleUtilities.DOES_NOT_CONTAIN:
                return RuleUtilities.NIN;
            case RuleUtilities.VAR_DOES_NOT_CONTAIN:
                return RuleUtilities.NIN;
            case RuleUtilities.LESS_THAN:
                return RuleUtilities.LT;
            case RuleUtilities.VAR_LESS_THAN:
                return VLT;
            case RuleUtilities.LESS_THAN_OR_EQUAL:
                return RuleUtilities.LE;
            case RuleUtilities.VAR_LESS_THAN_OR_EQUAL:
                return VLE;
            case RuleUtilities.GREATER_THAN:
                return RuleUtilities.GT;
            case RuleUtilities.VAR_GREATER_THAN:
                return VGT;
            case RuleUtilities.GREATER_THAN_OR_EQUAL:
                return RuleUtilities.GE;
            case RuleUtilities.VAR_GREATER_THAN_OR_EQUAL:
                return VGE;
            case RuleUtilities.HAS_ALL_OF:
                return RuleUtilities.ALL;
            case RuleUtilities.HAS_NONE_OF:
                return RuleUtilities.NONE;
            case RuleUtilities.HAS_ANY_ONE_OF:
                return RuleUtilities.ONE;
            default:
                return "[UNKNOWN - " + function + "]";
        }
    }

    public Section getSectionBySectionKey(String key) {
        return mSections.get(key);
    }

    /**
     * Shows a blank string as two quote characters in debug text so that it stays visible.
     */
    public static String empty(String str) {
        if (Utilities.stringIsBlank(str) == true) {
            return "\"\"";
        } else {
            return str;
        }
    }

    /**
     * Returns the live list, which is null before resetAllFormRules or setRuleDebugItems.
     */
    public ArrayList<RuleDebugItem> getRuleDebugItems() {
        return ruleDebugItems;
    }

    public void setRuleDebugItems(ArrayList<RuleDebugItem> ruleDebugItems) {
        this.ruleDebugItems = ruleDebugItems;
    }

    /**
     * Records a debug line flagged false, only in DEV_MODE; the list must exist by then.
     */
    private void addRuleDebugItem(String name, String value) {
        if(Constants.DEV_MODE) {
            ruleDebugItems.add(new RuleDebugItem(name, value, false));
        }
    }

    private void addRuleDebugItem(String name, String value, boolean trueFalse) {
        if(Constants.DEV_MODE) {
            ruleDebugItems.add(new RuleDebugItem(name, value, trueFalse));
        }
    }

    /**
     * Returns the shared field map itself, so changes made through it affect later evaluation.
     */
    public LinkedHashMap<String, Field> getFields() {
        return mFields;
    }

    /**
     * Replaces the field map used by every later lookup; the other maps are left as they were.
     */
    public void setFields(LinkedHashMap<String, Field> fields) {
        mFields = fields;
    }

    public LinkedHashMap<String, Section> getSections() {
        return mSections;
    }

    /**
     * Replaces the section map used for target resolution and filter scans; cached filter results
     * in mReferencedFilterFields are kept.
     */
    public void setSections(LinkedHashMap<String, Section> sections) {
        mSections = sections;
    }
}
