/*
 * Collects real-name verification input for either a person or an enterprise and, once the fields
 * pass checks, starts the matching next screen with the input as Intent extras. onCreate binds the
 * views, wires a back button, two next-step buttons and two spinners, and starts in person mode.
 * The identity-type spinner swaps which form and button are visible. The operator spinner swaps
 * the corporation and agent field groups and records the choice in flag, which the enterprise
 * button reads to decide which pair of fields to check and send. Checks stop at the first failing
 * field and report it in a short toast.
 */
package com.pribera.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.pribera.app.R;
import com.pribera.app.util.IDCardValidate;
import com.pribera.app.util.LicenseNumberRegexUtil;
import com.pribera.app.util.StringUtils;

/**
 * Screen with two forms sharing one layout; only one form and its button are shown at a time,
 * chosen by the identity-type spinner.
 */
public class RealNameAuthentication extends AppCompatActivity {
    private Button nextStepPerson;
    private Button nextStepEnterprise;

    /**
     * Container of the person form (constraintLayout2) and of the enterprise form
     * (constraintLayout3), each toggled together with its matching next-step button.
     */
    private ConstraintLayout constraintLayout2;
    private ConstraintLayout constraintLayout3;

    /**
     * Label and input pairs for the corporation and agent rows of the enterprise form, kept as
     * fields so the show/hide helpers can toggle each group of four views at once.
     */
    private TextView textCorporationName;
    private EditText editCorporationName;
    private TextView textCorporationIDNum;
    private EditText editCorporationIDNum;
    private TextView textAgentName;
    private EditText editAgentName;
    private TextView textAgentIDNum;
    private EditText editAgentIDNum;

    /**
     * Which operator the enterprise form uses: 0 means corporation, 1 means agent. It starts at
     * the int default 0 and is changed only by operatorSelectedListener, so the corporation fields
     * are checked until the operator spinner reports position 1.
     */
    private int flag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.real_name_authentication);

        // Closes this screen without passing anything back.
        ImageButton back = (ImageButton) findViewById(R.id.back);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RealNameAuthentication.this.finish();
            }
        });

        // Locals captured as final by the click listeners below; the listeners read the text at
        // click time, not now.
        final EditText name = (EditText)findViewById(R.id.editName);

        final EditText idnum = (EditText)findViewById(R.id.editIdentityNum);

        final EditText enterpriseName = (EditText)findViewById(R.id.editEnterpriseName);

        final EditText licenseNumber = (EditText) findViewById(R.id.editLicenseNumber);

        final EditText corporationName = (EditText) findViewById(R.id.editCorporationName);
        final EditText corporationIDNum = (EditText) findViewById(R.id.editCorporationIDNum);

        final EditText agentName = (EditText) findViewById(R.id.editAgentName);
        final EditText agentIDNum = (EditText) findViewById(R.id.editAgentIDNum);

        // Fields used by the show/hide helpers must be bound before showPerson and hideEnterprise
        // run, or those calls would dereference null.
        constraintLayout2 = (ConstraintLayout) findViewById(R.id.constraintLayout2);
        nextStepPerson = (Button) findViewById(R.id.nextStepPerson);

        constraintLayout3 = (ConstraintLayout) findViewById(R.id.constraintLayout3);
        nextStepEnterprise = (Button) findViewById(R.id.nextStepEnterprise);

        textCorporationName = (TextView) findViewById(R.id.textCorporationName);
        editCorporationName = (EditText) findViewById(R.id.editCorporationName);
        textCorporationIDNum = (TextView) findViewById(R.id.textCorporationIDNum);
        editCorporationIDNum = (EditText) findViewById(R.id.editCorporationIDNum);

        textAgentName = (TextView) findViewById(R.id.textAgentName);
        editAgentName = (EditText) findViewById(R.id.editAgentName);
        textAgentIDNum = (TextView) findViewById(R.id.textAgentIDNum);
        editAgentIDNum = (EditText) findViewById(R.id.editAgentIDNum);

        // Initial state: person form visible and enterprise form hidden, matching position 0 of
        // the identity-type spinner.
        showPerson();
        hideEnterprise();

        final Button nextStepPerson = (Button) findViewById(R.id.nextStepPerson);
        nextStepPerson.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String valMsg;
                final Intent i = new Intent(RealNameAuthentication.this, RealNamePerson.class);
                // The ID number is validated first so its message is ready; the check below reads
                // IDCardValidate.isPassed after this call, so the call must stay ahead of that
                // read.
                valMsg = IDCardValidate.validate_effective(idnum.getText().toString());
                // Order of checks: empty name first, then the ID result. Only when both pass are
                // the raw texts put into the Intent as personalName and personalIDCardNum and
                // RealNamePerson started.
                if (StringUtils.isEmpty(name.getText().toString())) {
                    Toast.makeText(RealNameAuthentication.this, "姓名为空", Toast.LENGTH_SHORT).show();
                }else if(!IDCardValidate.isPassed) {
                    Toast.makeText(RealNameAuthentication.this, valMsg, Toast.LENGTH_SHORT).show();
                }
                else{
                    i.putExtra("personalName", name.getText().toString());
                    i.putExtra("personalIDCardNum", idnum.getText().toString());
                    startActivity(i);
                }
            }
        });

        final Button nextStepEnterprise = (Button) findViewById(R.id.nextStepEnterprise);
        nextStepEnterprise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern for the license: validate returns the message shown on failure, and
                // LicenseNumberRegexUtil.isPassed is read afterwards.
                String licenseValidate=LicenseNumberRegexUtil.validate(licenseNumber.getText().toString());
                final Intent i = new Intent(RealNameAuthentication.this, RealNameEnterprise.class);
                if (StringUtils.isEmpty(enterpriseName.getText().toString())) {
                    Toast.makeText(RealNameAuthentication.this, "企业名称为空", Toast.LENGTH_SHORT).show();
                }
                else if(!LicenseNumberRegexUtil.isPassed){
                    Toast.makeText(RealNameAuthentication.this,licenseValidate , Toast.LENGTH_SHORT).show();
                }
                else {
                    // Enterprise extras are added before the operator checks, but the Intent is
                    // started only if the operator's name and ID also pass, so a failure here
                    // sends nothing.
                    i.putExtra("enterpriseName", enterpriseName.getText().toString());
                    i.putExtra("licenseNumber", licenseNumber.getText().toString());
                    // flag 0 sends operator "corporation" with corporationName and
                    // corporationIDCardNum. flag 1 sends operator "agent" with agentName and
                    // agentIDCardNum. The receiving screen can tell which pair is present from the
                    // operator extra.
                    if (flag == 0) {
                        String valMsg;
                        valMsg=IDCardValidate.validate_effective(corporationIDNum.getText().toString());
                        if (StringUtils.isEmpty(corporationName.getText().toString())) {
                            Toast.makeText(RealNameAuthentication.this, "法人姓名为空", Toast.LENGTH_SHORT).show();
                        }
                        else if(!IDCardValidate.isPassed){
                            Toast.makeText(RealNameAuthentication.this,valMsg, Toast.LENGTH_SHORT).show();
                        }
                        else{
                            i.putExtra("operator", "corporation");
                            i.putExtra("corporationName", corporationName.getText().toString());
                            i.putExtra("corporationIDCardNum", corporationIDNum.getText().toString());
                            startActivity(i);
                        }
                    }
                    else if (flag == 1) {
                        String valMsg;
                        valMsg=IDCardValidate.validate_effective(agentIDNum.getText().toString());
                        if (StringUtils.isEmpty(agentName.getText().toString())) {
                            Toast.makeText(RealNameAuthentication.this, "代理人姓名为空", Toast.LENGTH_SHORT).show();
                        }
                        else if(!IDCardValidate.isPassed){
                            Toast.makeText(RealNameAuthentication.this, valMsg, Toast.LENGTH_SHORT).show();
                        }
                        else {
                            i.putExtra("operator", "agent");
                            i.putExtra("agentName", agentName.getText().toString());
                            i.putExtra("agentIDCardNum", agentIDNum.getText().toString());
                            startActivity(i);
                        }
                    }
                }
            }
        });
        // Spinner positions map to modes by index: identity type 0 is person and 1 is enterprise;
        // operator 0 is corporation and 1 is agent. Reordering the spinner entries would change
        // these meanings.
        Spinner identityType = (Spinner) findViewById(R.id.identityType);
        identityType.setOnItemSelectedListener(new identityTypeSelectedListener());

        Spinner operator = (Spinner) findViewById(R.id.operator);
        operator.setOnItemSelectedListener(new operatorSelectedListener());
    }

    /**
     * Each form helper toggles a container together with its button, so the visible button always
     * matches the visible form. GONE also removes the views from layout, not just from sight.
     */
    private void hidePerson() {
        constraintLayout2.setVisibility(View.GONE);
        nextStepPerson.setVisibility(View.GONE);
    }

    private void showPerson() {
        constraintLayout2.setVisibility(View.VISIBLE);
        nextStepPerson.setVisibility(View.VISIBLE);
    }


    private void hideEnterprise() {
        constraintLayout3.setVisibility(View.GONE);
        nextStepEnterprise.setVisibility(View.GONE);
    }

    private void showEnterprise() {
        constraintLayout3.setVisibility(View.VISIBLE);
        nextStepEnterprise.setVisibility(View.VISIBLE);
    }


    /**
     * The agent and corporation helpers each toggle a label and input pair for the name and the ID
     * number.
     */
    private void showAgent() {
        textAgentName.setVisibility(View.VISIBLE);
        editAgentName.setVisibility(View.VISIBLE);
        textAgentIDNum.setVisibility(View.VISIBLE);
        editAgentIDNum.setVisibility(View.VISIBLE);
    }

    private void hideAgent() {
        textAgentName.setVisibility(View.GONE);
        editAgentName.setVisibility(View.GONE);
        textAgentIDNum.setVisibility(View.GONE);
        editAgentIDNum.setVisibility(View.GONE);
    }

    private void showCorporation() {
        textCorporationName.setVisibility(View.VISIBLE);
        editCorporationName.setVisibility(View.VISIBLE);
        textCorporationIDNum.setVisibility(View.VISIBLE);
        editCorporationIDNum.setVisibility(View.VISIBLE);
    }

    private void hideCorporation() {
        textCorporationName.setVisibility(View.GONE);
        editCorporationName.setVisibility(View.GONE);
        textCorporationIDNum.setVisibility(View.GONE);
        editCorporationIDNum.setVisibility(View.GONE);
    }

    /**
     * Any position other than 0 or 1 leaves visibility unchanged.
     */
    private class identityTypeSelectedListener implements AdapterView.OnItemSelectedListener {
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (position == 0) {
                showPerson();
                hideEnterprise();
            } else if (position == 1) {
                showEnterprise();
                hidePerson();
            }
        }

        /**
         * Left empty: with nothing selected, the current form stays as it is.
         */
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /**
     * Updates both the visible group and flag in the same call, so the fields the enterprise
     * button checks are the ones on screen. Other positions change neither.
     */
    private class operatorSelectedListener implements AdapterView.OnItemSelectedListener {
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (position == 0) {
                showCorporation();
                hideAgent();
                flag = 0;
            } else if (position == 1) {
                showAgent();
                hideCorporation();
                flag = 1;
            }
        }

        /**
         * Left empty: flag and the visible group keep their last values.
         */
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }
}
