// Rule template. FormActivity and SubFormActivity fill the four placeholders, evaluate the whole
// text once with Rhino and then call each generated scriptN() function. Every scriptN() clears
// scriptResult, sets currentField and currentSection, runs the field's rule script (its $key$
// references already turned into value(), valueAsNumber() and valueNumber() calls) and returns
// actionResult(): "key:method|key:method", which RuleUtilities.performRuleAction applies.
//
// A placeholder left empty (its JSON could not be built) gives an empty object.
var formData = [$CALC_DATA$][0] || {};
var numberData = [$CALC_NUMBERS$][0] || {};
var sectionFields = [$SECTION_FIELDS$][0] || {};

var scriptResult = '';
var currentField = '';
var currentSection = '';

// The field's value as sent: text, number, true/false, or an array for list pickers. A key with
// no value (blank or hidden field) gives ''.
function value(key) {
    var v = formData[key];
    return (v === undefined || v === null) ? '' : v;
}

// The value as a number; blank or not a number gives 0.
function valueAsNumber(key) {
    var n = parseFloat(value(key));
    return isNaN(n) ? 0 : n;
}

// The #$key$ form: the number value of the selected list entries, else the value as a number.
function valueNumber(key) {
    var n = parseFloat(numberData[key]);
    return isNaN(n) ? valueAsNumber(key) : n;
}

// Keys of the fields of a section, the current section when none is named.
function sectionFieldKeys(sectionKey) {
    return sectionFields[sectionKey || currentSection] || [];
}

// Queues an action for a field or section key, for example action('notes', 'hide'),
// action('notes', 'required') or action('notes', 'bgcolor#FF0000').
function action(key, method) {
    if (scriptResult.length > 0) {
        scriptResult += '|';
    }
    scriptResult += key + ':' + method;
}

function actionResult() {
    return scriptResult;
}

$FIELD_RULES$
