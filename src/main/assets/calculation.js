// Calculation template. FormActivity and SubFormActivity fill the three placeholders for one
// calculated field and call the executeRules function, whose body is the field's formula as a
// return statement (its $key$ references already turned into value(), valueAsNumber() and valueNumber()
// calls). The returned number, text or true/false becomes the field's value.
//
// A placeholder left empty (its JSON could not be built) gives an empty object.
var formData = [$CALC_DATA$][0] || {};
var numberData = [$CALC_NUMBERS$][0] || {};

// The field's value as sent: text, number, true/false, or an array for list pickers. A key with
// no value (blank or hidden field) gives ''. A section key gives its sums, see sectionSum.
function value(key) {
    var v = formData[key];
    return (v === undefined || v === null) ? '' : v;
}

// The value as a number; blank or not a number gives 0.
function valueAsNumber(key) {
    var n = parseFloat(value(key));
    return isNaN(n) ? 0 : n;
}

// The #$key$ form: the sum of the number values of the selected list entries, else the value as
// a number.
function valueNumber(key) {
    var n = parseFloat(numberData[key]);
    return isNaN(n) ? valueAsNumber(key) : n;
}

// Total of a numeric field over a section and its repeated copies, for example
// sectionSum('items', 'qty'). The section key is sent as a list of {fieldKey: "sum"} objects.
function sectionSum(sectionKey, fieldKey) {
    var sums = value(sectionKey);
    for (var i = 0; i < sums.length; i++) {
        if (sums[i][fieldKey] !== undefined) {
            return parseFloat(sums[i][fieldKey]);
        }
    }
    return 0;
}

function executeRules() {
$CALC_RULES$
};
