/*
 * Collects what is needed to upload a beat file from the device: a file chosen in a picker
 * activity, a user name, a country and a beat name, along with a terms notice whose link opens the
 * terms page in a dialog. onCreateView binds the views, builds the terms link, attaches one shared
 * text watcher to both name fields, fills the country spinner and runs updateButtons once.
 * Choosing a file starts the picker under FILE_CODE. onActivityResult stores the decoded path,
 * shows the file name, suggests a beat name and checks the button state again. The next button is
 * enabled only when the file and both names are set.
 */
package com.dorvira.mark2.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.dorvira.android.DorviRaEngine;
import com.dorvira.mark2.R;
import com.dorvira.mark2.activity.BeatPickerActivity;
import com.dorvira.mark2.util.Util;
import com.dorvira.model.io.Analytics;
import com.nononsenseapps.filepicker.FilePickerFragment;

import java.util.ArrayList;
import java.util.Locale;

public class UploadFromDeviceFragment extends BaseFragment {
    /**
     * Request code for the file picker; onActivityResult acts only on results that carry this code
     * together with RESULT_OK.
     */
    private static final int FILE_CODE = 1;

    @BindView(R.id.path_text) TextView pathText;
    @BindView(R.id.edit_name) TextView userName;
    @BindView(R.id.country) Spinner countrySpinner;
    @BindView(R.id.edit_beat_name) TextView beatName;
    @BindView(R.id.upload_terms) TextView uploadTerms;
    @BindView(R.id.button_next) TextView finishButton;
    private String selectedFile;
    /**
     * Parallel lists filled by addCountry: entry i of countryCodes is the code for entry i of
     * countryNames, so a spinner position, which indexes the names, also indexes the code. They
     * are instance fields and outlive a recreated view, which is why initCountrySpinner clears
     * them first.
     */
    private ArrayList<String> countryCodes = new ArrayList<>();
    private ArrayList<String> countryNames = new ArrayList<>();

    public static UploadFromDeviceFragment newInstance() {
        UploadFromDeviceFragment mainFragment = new UploadFromDeviceFragment();
        return mainFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_upload_from_device, container, false);
        ButterKnife.bind(this, v);
        // This runs after ButterKnife.bind because it writes into uploadTerms, which is null until
        // binding fills it.
        addTermsLink();

        // One watcher serves both name fields, and only afterTextChanged does any work. Every
        // edit, including text set from code, therefore re-runs updateButtons.
        TextWatcher uiUpdateTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                updateButtons();
            }
        };
        userName.addTextChangedListener(uiUpdateTextWatcher);
        beatName.addTextChangedListener(uiUpdateTextWatcher);

        initCountrySpinner();
        int countryCode = countrySpinner.getSelectedItemPosition() + 1;

        // Sets the starting button state; on first creation no file is selected, so the button
        // starts disabled whatever the name fields hold.
        updateButtons();

        return v;
    }

    // Appends a clickable terms link that opens the terms page in a dialog.
    protected void addTermsLink() {
        String terms = getString(R.string.pref_terms);
        SpannableString ss = new SpannableString(
                getString(R.string.upload_terms) + " " + terms
        );
        // Clicking the link logs an analytics action and opens a dialog holding a new WebView that
        // loads the engine's terms URL; the dialog's OK button only closes it.
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                Util.showInfo("show terms!");
                Analytics.sendScreenActionEvent("T&C");

                WebView wv = new WebView(getActivity());
                wv.loadUrl(DorviRaEngine.engine().termsUrl());
                new AlertDialog.Builder(getActivity())
                        .setView(wv)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }

            // Replaces the default link styling with an underline and fake bold. Because super is
            // not called, the span never switches to the link color, so the text keeps the
            // TextView's own color.
            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(true);
                ds.setFakeBoldText(true);
            }
        };
        // The span covers only the trailing terms text. Example: a 10-character notice, a space
        // and a 5-character terms string give a length of 16, so the span runs from 11 to 16 and
        // the notice and the space stay plain.
        ss.setSpan(clickableSpan, ss.length() - terms.length(), ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Without LinkMovementMethod, touches on the TextView are not passed to the ClickableSpan
        // and onClick never runs.
        uploadTerms.setMovementMethod(LinkMovementMethod.getInstance());
        uploadTerms.setText(ss);
    }

    @OnClick(R.id.choose_file)
    protected void onChooseFileClick() {
        // Opens the picker activity for a single existing file: multiple selection and folder
        // creation are switched off, and the mode limits picking to files.
        Intent intent = new Intent(getActivity(), BeatPickerActivity.class);

        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        intent.putExtra("nononsense.intent.ALLOW_CREATE_DIR", false);
        intent.putExtra("nononsense.intent.MODE", FilePickerFragment.MODE_FILE);
        // Reopens the picker in the folder of the last file, e.g. "/sdcard/Music/beat.mp3" gives
        // "/sdcard/Music"; before any pick it starts at the external storage root.
        intent.putExtra("nononsense.intent.START_PATH", selectedFile != null
                ? selectedFile.substring(0, selectedFile.lastIndexOf('/'))
                : Environment.getExternalStorageDirectory().getPath());

        startActivityForResult(intent, FILE_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled picks and results for other request codes leave the selection and all fields
        // unchanged.
        if (requestCode == FILE_CODE && resultCode == Activity.RESULT_OK) {
            Uri uri = data.getData();
            selectedFile = Uri.decode(uri.toString().replace("file://", ""));
            String name = selectedFile.substring(selectedFile.lastIndexOf('/') + 1);
            pathText.setText(name);
            // A beat name the user typed is kept. Only an empty field gets the file name without
            // its last extension: "a b.mp3" becomes "a b", "x.tar.gz" becomes "x.tar", and a name
            // with no dot is used whole.
            if (beatName.getText().length() == 0) {
                // get filename without extension
                int dot = name.lastIndexOf('.');
                beatName.setText(dot >= 0 ? name.substring(0, dot) : name);
            }

            // This is needed even when the beat name was already filled, because then no text
            // change fires the watcher and the new file would not enable the button.
            updateButtons();
        }
    }

    private void updateButtons() {
        // The button is enabled only when Util.isNull returns false for all three values: the
        // selected path, the user name and the beat name.
        boolean ready = !Util.isNull(selectedFile) && !Util.isNull(userName.getText().toString())
                && !Util.isNull(beatName.getText().toString());
        finishButton.setEnabled(ready);
    }

    @OnClick(R.id.button_next)
    protected void onNextClick() {
        Util.showInfo("Next pressed!");
    }

    /**
     * Appends to both lists in one step so that their indices stay aligned; duplicate codes or
     * names are not checked.
     */
    protected void addCountry(String code, String name) {
        countryCodes.add(code);
        countryNames.add(name);
    }

    protected void initCountrySpinner() {
        // Clearing first keeps one entry per country when onCreateView runs again on the same
        // fragment instance.
        countryCodes.clear();
        countryNames.clear();
        // The order of these calls sets the spinner order and the index that both lists share.
        addCountry("AF", "Afghanistan");
        addCountry("AL", "Albania");
        addCountry("DZ", "Algeria");
        addCountry("AS", "American Samoa (US)");
        addCountry("AD", "Andorra");
        addCountry("AO", "Angola");
        addCountry("AI", "Anguilla (UK)");
        addCountry("AQ", "Antarctica (the territory South of 60 deg S)");
        addCountry("AG", "Antigua and Barbuda");
        addCountry("AR", "Argentina");
        addCountry("AM", "Armenia");
        addCountry("AW", "Aruba");
        addCountry("AU", "Australia");
        addCountry("AT", "Austria");
        addCountry("AZ", "Azerbaijan");
        addCountry("BS", "Bahamas");
        addCountry("BH", "Bahrain");
        addCountry("BD", "Bangladesh");
        addCountry("BB", "Barbados");
        addCountry("BY", "Belarus");
        addCountry("BE", "Belgium");
        addCountry("BZ", "Belize");
        addCountry("BJ", "Benin");
        addCountry("BM", "Bermuda (UK)");
        addCountry("BT", "Bhutan");
        addCountry("BO", "Bolivia");
        addCountry("BA", "Bosnia and Herzegovina");
        addCountry("BW", "Botswana");
        addCountry("BV", "Bouvet Island (Bouvetoya)");
        addCountry("BR", "Brazil");
        addCountry("IO", "British Indian Ocean Territory (Chagos Archipelago)");
        addCountry("VG", "British Virgin Islands (UK)");
        addCountry("BN", "Brunei Darussalam");
        addCountry("BG", "Bulgaria");
        addCountry("BF", "Burkina Faso");
        addCountry("BI", "Burundi");
        addCountry("KH", "Cambodia");
        addCountry("CM", "Cameroon");
        addCountry("CA", "Canada");
        addCountry("CV", "Cape Verde");
        addCountry("KY", "Cayman Islands (UK)");
        addCountry("CF", "Central African Republic");
        addCountry("TD", "Chad");
        addCountry("CL", "Chile");
        addCountry("CN", "China");
        addCountry("CX", "Christmas Island (AU)");
        addCountry("CC", "Cocos (Keeling) Islands (AU)");
        addCountry("CO", "Colombia");
        addCountry("KM", "Comoros");
        addCountry("CD", "Congo, Democratic Republic of the");
        addCountry("CG", "Congo, Republic of the");
        addCountry("CK", "Cook Islands (NZ)");
        addCountry("CR", "Costa Rica");
        addCountry("CI", "Cote D'Ivoire");
        addCountry("CU", "Cuba");
        addCountry("CY", "Cyprus");
        addCountry("CZ", "Czech Republic");
        addCountry("DK", "Denmark");
        addCountry("DJ", "Djibouti");
        addCountry("DM", "Dominica");
        addCountry("DO", "Dominican Republic");
        addCountry("EC", "Ecuador");
        addCountry("EG", "Egypt");
        addCountry("SV", "El Salvador");
        addCountry("GQ", "Equatorial Guinea");
        addCountry("ER", "Eritrea");
        addCountry("EE", "Estonia");
        addCountry("ET", "Ethiopia");
        addCountry("FO", "Faroe Islands (DK)");
        addCountry("FK", "Falkland Islands (UK)");
        addCountry("FJ", "Fiji");
        addCountry("FI", "Finland");
        addCountry("FR", "France");
        addCountry("GF", "French Guiana (FR)");
        addCountry("PF", "French Polynesia (FR)");
        addCountry("TF", "French Southern Territories");
        addCountry("GA", "Gabon");
        addCountry("GM", "Gambia");
        addCountry("GE", "Georgia");
        addCountry("DE", "Germany");
        addCountry("GH", "Ghana");
        addCountry("GI", "Gibraltar (UK)");
        addCountry("GR", "Greece");
        addCountry("GL", "Greenland (DK)");
        addCountry("GD", "Grenada");
        addCountry("GP", "Guadeloupe (FR)");
        addCountry("GU", "Guam (US)");
        addCountry("GT", "Guatemala");
        addCountry("GN", "Guinea");
        addCountry("GW", "Guinea-Bissau");
        addCountry("GY", "Guyana");
        addCountry("HT", "Haiti");
        addCountry("HM", "Heard and McDonald Islands");
        addCountry("VA", "Holy See (Vatican City)");
        addCountry("HN", "Honduras");
        addCountry("HK", "Hong Kong (CN)");
        addCountry("HR", "Croatia");
        addCountry("HU", "Hungary");
        addCountry("IS", "Iceland");
        addCountry("IN", "India");
        addCountry("ID", "Indonesia");
        addCountry("IR", "Iran");
        addCountry("IQ", "Iraq");
        addCountry("IE", "Ireland");
        addCountry("IL", "Israel");
        addCountry("IT", "Italy");
        addCountry("JM", "Jamaica");
        addCountry("JP", "Japan");
        addCountry("JO", "Jordan");
        addCountry("KZ", "Kazakhstan");
        addCountry("KE", "Kenya");
        addCountry("KI", "Kiribati");
        addCountry("KP", "Korea, Democratic People's Republic (North)");
        addCountry("KR", "Korea, Republic of (South)");
        addCountry("KW", "Kuwait");
        addCountry("KG", "Kyrgyzstan");
        addCountry("LA", "Laos");
        addCountry("LV", "Latvia");
        addCountry("LB", "Lebanon");
        addCountry("LS", "Lesotho");
        addCountry("LR", "Liberia");
        addCountry("LY", "Libya");
        addCountry("LI", "Liechtenstein");
        addCountry("LT", "Lithuania");
        addCountry("LU", "Luxembourg");
        addCountry("MO", "Macau (CN)");
        addCountry("MK", "Macedonia");
        addCountry("MG", "Madagascar");
        addCountry("MW", "Malawi");
        addCountry("MY", "Malaysia");
        addCountry("MV", "Maldives");
        addCountry("ML", "Mali");
        addCountry("MT", "Malta");
        addCountry("MH", "Marshall Islands");
        addCountry("MQ", "Martinique (FR)");
        addCountry("MR", "Mauritania");
        addCountry("MU", "Mauritius");
        addCountry("YT", "Mayotte (FR)");
        addCountry("MX", "Mexico");
        addCountry("FM", "Micronesia, Federated States of");
        addCountry("MD", "Moldova Republic of");
        addCountry("MC", "Monaco");
        addCountry("MN", "Mongolia");
        addCountry("MS", "Montserrat (UK)");
        addCountry("MA", "Morocco");
        addCountry("MZ", "Mozambique");
        addCountry("MM", "Myanmar");
        addCountry("NA", "Namibia");
        addCountry("NR", "Nauru");
        addCountry("NP", "Nepal");
        addCountry("AN", "Netherlands Antilles (NL)");
        addCountry("NL", "Netherlands");
        addCountry("NC", "New Caledonia (FR)");
        addCountry("NZ", "New Zealand");
        addCountry("NI", "Nicaragua");
        addCountry("NE", "Niger");
        addCountry("NG", "Nigeria");
        addCountry("NU", "Niue");
        addCountry("NF", "Norfolk Island (AU)");
        addCountry("MP", "Northern Mariana Islands (US)");
        addCountry("NO", "Norway");
        addCountry("OM", "Oman");
        addCountry("PK", "Pakistan");
        addCountry("PW", "Palau");
        addCountry("PS", "Palestinian Territory, Occupied");
        addCountry("PA", "Panama");
        addCountry("PG", "Papua New Guinea");
        addCountry("PY", "Paraguay");
        addCountry("PE", "Peru");
        addCountry("PH", "Philippines");
        addCountry("PN", "Pitcairn Islands (UK)");
        addCountry("PL", "Poland");
        addCountry("PT", "Portugal");
        addCountry("PR", "Puerto Rico (US)");
        addCountry("QA", "Qatar");
        addCountry("RE", "Reunion (FR)");
        addCountry("RO", "Romania");
        addCountry("RU", "Russia");
        addCountry("RW", "Rwanda");
        addCountry("SH", "Saint Helena (UK)");
        addCountry("KN", "Saint Kitts and Nevis");
        addCountry("LC", "Saint Lucia");
        addCountry("PM", "Saint Pierre & Miquelon (FR)");
        addCountry("VC", "Saint Vincent and the Grenadines");
        addCountry("WS", "Samoa");
        addCountry("SM", "San Marino");
        addCountry("ST", "Sao Tome and Principe");
        addCountry("SA", "Saudi Arabia");
        addCountry("SN", "Senegal");
        addCountry("CS", "Serbia and Montenegro");
        addCountry("SC", "Seychelles");
        addCountry("SL", "Sierra Leone");
        addCountry("SG", "Singapore");
        addCountry("SK", "Slovakia");
        addCountry("SI", "Slovenia");
        addCountry("SB", "Solomon Islands");
        addCountry("SO", "Somalia");
        addCountry("ZA", "South Africa");
        addCountry("GS", "South Georgia & South Sandwich Islands (UK)");
        addCountry("ES", "Spain");
        addCountry("LK", "Sri Lanka");
        addCountry("SD", "Sudan");
        addCountry("SR", "Suriname");
        addCountry("SJ", "Svalbard & Jan Mayen Islands");
        addCountry("SZ", "Swaziland");
        addCountry("SE", "Sweden");
        addCountry("CH", "Switzerland");
        addCountry("SY", "Syria");
        addCountry("TW", "Taiwan");
        addCountry("TJ", "Tajikistan");
        addCountry("TZ", "Tanzania");
        addCountry("TH", "Thailand");
        addCountry("TL", "Timor-Leste");
        addCountry("TG", "Togo");
        addCountry("TK", "Tokelau");
        addCountry("TO", "Tonga");
        addCountry("TT", "Trinidad and Tobago");
        addCountry("TN", "Tunisia");
        addCountry("TR", "Turkey");
        addCountry("TM", "Turkmenistan");
        addCountry("TC", "Turks and Caicos Islands (UK)");
        addCountry("TV", "Tuvalu");
        addCountry("VI", "Virgin Islands (US)");
        addCountry("UG", "Uganda");
        addCountry("UA", "Ukraine");
        addCountry("AE", "United Arab Emirates");
        addCountry("GB", "United Kingdom");
        addCountry("UM", "United States Minor Outlying Islands");
        addCountry("US", "United States");
        addCountry("UY", "Uruguay");
        addCountry("UZ", "Uzbekistan");
        addCountry("VU", "Vanuatu");
        addCountry("VE", "Venezuela");
        addCountry("VN", "Vietnam");
        addCountry("WF", "Wallis and Futuna (FR)");
        addCountry("EH", "Western Sahara");
        addCountry("YE", "Yemen");
        addCountry("ZM", "Zambia");
        addCountry("ZW", "Zimbabwe");

        // The adapter shows countryNames. Since no separate dropdown layout is set, the same item
        // layout is used both for the closed spinner and for its open list.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, countryNames);
        countrySpinner.setAdapter(adapter);
        // Preselects the device locale's country: with a locale country of "DE", indexOf finds
        // "DE" and Germany is selected. A country that is not in the list, or an empty one, gives
        // -1, and the spinner then falls back to the index of "US".
        int code = countryCodes.indexOf(Locale.getDefault().getCountry());
        countrySpinner.setSelection(code < 0 ? countryCodes.indexOf(Locale.US.getCountry()) : code);
    }
}
