/*
 * Builds the profile tab fragment, with rows for personal details, real-name authentication, help
 * and about, and controls to log in, register and log out. The login state reported by
 * UserInfoUtils decides which header views and rows are visible, and where the personal-info and
 * authentication rows lead. When the user is logged in, onCreateView also starts a refresh of the
 * stored user details, and the name shown is read from UserInfoUtils after that call.
 */
package com.pribera.app.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.pribera.app.R;
import com.pribera.app.util.StringUtils;
import com.pribera.app.util.ToastTip;
import com.pribera.app.util.UserInfoUtils;

public class PersonalCenter extends Fragment
{
    /**
     * Compared with the stored real-name state in gotoAuthentication; only an exact match counts
     * as authenticated.
     */
    private static final  String ISAUTHED = "已认证";

    /**
     * Factory used by HomepageIndex's tab switching; it sets no arguments.
     */
    public static PersonalCenter newInstance()
    {
        PersonalCenter personalCenter = new PersonalCenter();
        return personalCenter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.personal_center, container, false);
        // The view is recreated each time a tab switch replaces this fragment back in, so the
        // refresh runs on every return to this tab while logged in.
        if (UserInfoUtils.isLogin(getActivity()))
            getUserInfo();

        ConstraintLayout layout1 = (ConstraintLayout)view.findViewById(R.id.layout1);
        layout1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoPersonalInfo();
            }
        });

        ConstraintLayout layout2= (ConstraintLayout)view.findViewById(R.id.layout2);
        layout2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoAuthentication();
            }
        });

        // Taps on this button and on forward2 are consumed but do nothing.
        ImageButton realNameAuthentication = (ImageButton)view.findViewById(R.id.realNameAuthentication);
        realNameAuthentication.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        ImageView forward2 = (ImageView)view.findViewById(R.id.forward2);
        forward2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        ConstraintLayout layout3 = (ConstraintLayout)view.findViewById(R.id.layout3);
        layout3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), HelpCenter.class);
                startActivity(i);
            }
        });

        ConstraintLayout layout4 = (ConstraintLayout)view.findViewById(R.id.layout4);
        layout4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), AboutUs.class);
                startActivity(i);
            }
        });

        TextView textLogin = (TextView)view.findViewById(R.id.textLogin);
        TextView topLine = (TextView)view.findViewById(R.id.topLine);
        TextView textRegister = (TextView)view.findViewById(R.id.textRegister);
        TextView textNickname = (TextView)view.findViewById(R.id.textNickname);
        ConstraintLayout layout5 = (ConstraintLayout)view.findViewById(R.id.layout5);

        TextView logOut = (TextView)view.findViewById(R.id.textLogOff);
        logOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the stored login first, then opens RegisterLogin with CLEAR_TOP and
                // finishes the hosting activity so the tab host is not left behind it.
                UserInfoUtils.userExit(getActivity());
                Intent intent = new Intent(getActivity(), RegisterLogin.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                getActivity().finish();
            }
        });

        textLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), Login.class);
                startActivity(intent);
            }
        });

        textRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), Register.class);
                startActivity(intent);
            }
        });

        // Login state is read once here, so the header reflects the state at view creation until
        // the view is built again.
        boolean isLogin = checkIsLogin();

        if (isLogin == true)
        {
            layout5.setVisibility(View.VISIBLE);
            // Prefers the stored name and falls back to the nickname only when the name is empty.
            if (StringUtils.isEmpty(UserInfoUtils.getName(getContext()))) {
                textNickname.setText(UserInfoUtils.getNickName(getContext()));
            }
            else
                textNickname.setText(UserInfoUtils.getName(getContext()));
            textNickname.setVisibility(View.VISIBLE);
            textLogin.setVisibility(View.GONE);
            topLine.setVisibility(View.GONE);
            textRegister.setVisibility(View.GONE);
        }
        else
        {
            layout5.setVisibility(View.GONE);
            textNickname.setVisibility(View.GONE);
            textLogin.setVisibility(View.VISIBLE);
            topLine.setVisibility(View.VISIBLE);
            textRegister.setVisibility(View.VISIBLE);
        }
        return view;

    }

    private boolean checkIsLogin()
    {
        return UserInfoUtils.isLogin(getActivity());
    }

    private void gotoPersonalInfo()
    {
        Intent i = new Intent();
        ComponentName component;
        // Users who are not logged in are sent to RegisterLogin instead of the details screen.
        if (checkIsLogin() == true) {
            component = new ComponentName(getActivity(), PersonalInformation.class);
        }
        else {
            component = new ComponentName(getActivity(), RegisterLogin.class);
        }
        i.setComponent(component);
        startActivity(i);
    }

    /**
     * Routing: not logged in opens RegisterLogin; a state equal to ISAUTHED opens
     * RealNameInformation; audit status 0 shows a toast and opens nothing; any other status opens
     * RealNameAuthentication.
     */
    private void gotoAuthentication()
    {
        Intent i = new Intent();
        ComponentName component;
        if (checkIsLogin() == true) {
            // equals is called on the returned state, so that value must be non-null when the user
            // is logged in.
            if (UserInfoUtils.getRealnameState(getActivity()).equals(ISAUTHED))
                component = new ComponentName(getActivity(), RealNameInformation.class);
            else {
                int auditStatus = UserInfoUtils.getAuditStatus(getActivity());
                // The toast treats status 0 as material already submitted and awaiting review, so
                // the method returns without starting an activity.
                if (auditStatus == 0)
                {
                    ToastTip.getToastTips().ToastShow(getActivity(), null, "您的资料已提交审核，审核结果将通过短信或者邮箱方式通知，请耐心等待。");
                    return;
                }
                else
                    component = new ComponentName(getActivity(), RealNameAuthentication.class);
            }
        }
        else {
            component = new ComponentName(getActivity(), RegisterLogin.class);
        }
        i.setComponent(component);
        startActivity(i);
    }

    private void getUserInfo()
    {
        if (checkIsLogin() == true) {
            // The stored token is handed to the same user-info request that Login makes after a
            // successful sign-in.
            String token = UserInfoUtils.getToken(getActivity());
            UserInfoUtils.requestForUserInfo(getActivity(), token);
        }
    }

}
