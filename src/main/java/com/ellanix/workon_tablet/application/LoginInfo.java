/*
 * Keeps the signed-in user's session and profile in app preferences through PrefUtil, one key per
 * value, with defaults that mark a guest when nothing is stored. saveLoginInfo takes a login
 * Record and clears shortcuts and MID data when the user differs from the last one. It then stores
 * credentials and the member list, and fills the profile from the matching stored member or from
 * the record itself; doLogout resets to the guest id. Registered LoginInfoHandler instances run
 * after both and last in renderLoginInfo, which fills user placeholders into text. Nested classes
 * keep JSON lists of services and members and per-position launcher shortcuts.
 */
package com.ellanix.workon_tablet.application;

import android.content.Context;
import android.util.Log;

import com.ellanix.workon_tablet.fragment.LauncherFragment;
import com.ellanix.workon_tablet.model.MemberItem;
import com.ellanix.workon_tablet.model.Record;
import com.ellanix.workon_tablet.model.ServiceItem;
import com.ellanix.workon_tablet.util.Base64Coder;
import com.ellanix.workon_tablet.util.JSONUtil;
import com.ellanix.workon_tablet.util.PrefUtil;
import com.ellanix.workon_tablet.util.SecurityUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginInfo {

    private static final String LOG_TAG = "LoginInfo";

    public static final String GUEST_ID = "GUEST";
    public static final String GUEST_PWD = "1234";

    /**
     * Created lazily on the first registration and never emptied, so handlers stay registered for
     * the life of the process; registering the same handler twice makes it run twice on every
     * save, logout and render.
     */
    private static ArrayList<LoginInfoHandler> mLoginInfoHandlerList = null;

    public static void addLoginInfoHandler(LoginInfoHandler handler)
    {
        if (mLoginInfoHandlerList == null)
        {
            mLoginInfoHandlerList = new ArrayList<LoginInfoHandler>();
        }
        mLoginInfoHandlerList.add(handler);
    }

    public static void setLauncherApplication(LauncherApplicationBase application) {
        // Must be called before renderLoginInfo, which calls aesEncrypt on this application for
        // the bracketed placeholders and would fail with a null application.
        LoginInfo.mLauncherApplication = application;
    }

    public static LauncherApplicationBase getLauncherApplication() {
        return mLauncherApplication;
    }

    public static LauncherApplicationBase mLauncherApplication = null;

    /**
     * A fresh install has no USERID stored, so the GUEST_ID default applies and this returns false
     * until saveLoginInfo stores a real id; doLogout writes GUEST_ID back to return to that state.
     */
    public static synchronized boolean isLogin(Context context) {
        return !getUserId(context).equals(GUEST_ID);
    }

    /**
     * True unless the stored MID record's status field equals "invalid"; saveLoginInfo stores an
     * empty record on a user change, so no status is present afterwards.
     */
    public static boolean isValidMID(Context context){
        return !getMidInfo(context).safeGet("status").equals("invalid");
    }

    /**
     * Member.getItems reads the same MEMBER_ITEMS key but parses it as a JSON array.
     */
    public static synchronized String getMembers(Context context) {
        return PrefUtil.get(context, "MEMBER_ITEMS", "{}");
    }
    public static void setMembers(Context context, String members) {
        PrefUtil.set(context, "MEMBER_ITEMS", members);
    }

    public static synchronized String getUserId(Context context) {
        return PrefUtil.get(context, "USERID", GUEST_ID);
    }

    /**
     * Every id written here is mirrored into USERIDOLD, including GUEST_ID on logout, so USERIDOLD
     * always holds the last id set rather than the last real user.
     */
    public static void setUserId(Context context, String userId) {
        PrefUtil.set(context, "USERID", userId);
        setUserIdOld(context, userId);
    }

    public static synchronized String getUserIdOld(Context context) {
        return PrefUtil.get(context, "USERIDOLD", GUEST_ID);
    }

    public static void setUserIdOld(Context context, String userId) {
        PrefUtil.set(context, "USERIDOLD", userId);
    }

    public static synchronized String getMemberId(Context context) {
        return PrefUtil.get(context, "MEMBERID", "");
    }

    public static void setMemberId(Context context, String memberId) {
        PrefUtil.set(context, "MEMBERID", memberId);
    }

    /**
     * Holds the value produced by SecurityUtil.encrypt in saveLoginInfo; getPlainUserPw reverses
     * it for the memberPwd placeholder.
     */
    public static synchronized String getUserPw(Context context) {
        return PrefUtil.get(context, "USERPW", "0000");
    }
    public static synchronized String getPlainUserPw(Context context) {
        return SecurityUtil.decrypt(getUserPw(context));
    }

    public static void setUserPw(Context context, String userPw) {
        PrefUtil.set(context, "USERPW", userPw);
    }

    public static synchronized boolean isAutoLogin(Context context) {
        return getAutoLogin(context);
    }

    public static boolean getAutoLogin(Context context) {
        return PrefUtil.get(context, "ISAUTOLOGIN", false);
    }

    public static void setAutoLogin(Context context, boolean isAutoLogin) {
        PrefUtil.set(context, "ISAUTOLOGIN", isAutoLogin);
    }

    public static synchronized String getAuthNum(Context context) {
        return PrefUtil.get(context, "AUTHNUM", "00000");
    }

    public static void setAuthNum(Context context, String authNum) {
        PrefUtil.set(context, "AUTHNUM", authNum);
    }

    public static synchronized String getLastAccess(Context context) {
        return PrefUtil.get(context, "LAST_ACCESS", "");
    }

    public static void setLastAccess(Context context, String date) {
        PrefUtil.set(context, "LAST_ACCESS", date);
    }


    public static String getUserType(Context context) {
        return PrefUtil.get(context, "USER_TYPE", "");
    }

    public static void setUserType(Context context, String userType) {
        PrefUtil.set(context, "USER_TYPE", userType);
    }

    public static String getUserName(Context context) {
        return PrefUtil.get(context, "USERNAME", "");
    }

    public static void setUserName(Context context, String userName) {
        PrefUtil.set(context, "USERNAME", userName);
    }

    public static String getUserNameEng(Context context) {
        return PrefUtil.get(context, "USERNAME_ENG", "");
    }

    public static void setUserNameEng(Context context, String userNameEng) {
        PrefUtil.set(context, "USERNAME_ENG", userNameEng);
    }

    public static String getPhoneNum(Context context) {
        return PrefUtil.get(context, "USER_PHONE_NUM", "");
    }

    public static void setPhoneNum(Context context, String phoneNum) {
        PrefUtil.set(context, "USER_PHONE_NUM", phoneNum);
    }

    public static String getEmail(Context context) {
        return PrefUtil.get(context, "EMAIL", "");
    }

    public static void setEmail(Context context, String email) {
        PrefUtil.set(context, "EMAIL", email);
    }

    public static String getPhotoUrl(Context context) {
        return PrefUtil.get(context, "PHOTO_URL", "");
    }

    public static void setPhotoUrl(Context context, String PhotoUrl) {
        PrefUtil.set(context, "PHOTO_URL", PhotoUrl);
    }


    public static String getGradeCode(Context context) {
        return PrefUtil.get(context, "GRADE_CODE", "");
    }

    public static void setGradeCode(Context context, String gradeCode) {
        PrefUtil.set(context, "GRADE_CODE", gradeCode);
    }

    public static String getGradeName(Context context) {
        return PrefUtil.get(context, "GRADE_NAME", "");
    }

    public static void setGradeName(Context context, String gradeName) {
        PrefUtil.set(context, "GRADE_NAME", gradeName);
    }


    public static String getGroupCode(Context context) {
        return PrefUtil.get(context, "GROUP_CODE", "");
    }

    public static void setGroupCode(Context context, String groupCode) {
        PrefUtil.set(context, "GROUP_CODE", groupCode);
    }

    public static String getGroupName(Context context) {
        return PrefUtil.get(context, "GROUP_NAME", "");
    }

    public static void setGroupName(Context context, String groupName) {
        PrefUtil.set(context, "GROUP_NAME", groupName);
    }


    public static String getStatusCode(Context context) {
        return PrefUtil.get(context, "STATUS_CODE", "");
    }

    public static void setStatusCode(Context context, String statusCode) {
        PrefUtil.set(context, "STATUS_CODE", statusCode);
    }

    public static String getStatusName(Context context) {
        return PrefUtil.get(context, "STATUS_NAME", "");
    }

    public static void setStatusName(Context context, String statusName) {
        PrefUtil.set(context, "STATUS_NAME", statusName);
    }


    public static String getDepartmentCode(Context context) {
        return PrefUtil.get(context, "DEPARTMENT_CODE", "");
    }

    public static void setDepartmentCode(Context context, String departmentCode) {
        PrefUtil.set(context, "DEPARTMENT_CODE", departmentCode);
    }

    public static String getDepartmentName(Context context) {
        return PrefUtil.get(context, "DEPARTMENT_NAME", "");
    }

    public static void setDepartmentName(Context context, String departmentName) {
        PrefUtil.set(context, "DEPARTMENT_NAME", departmentName);
    }

    public static String getDepartmentNameEng(Context context) {
        return PrefUtil.get(context, "DEPARTMENT_NAME_ENG", "");
    }

    public static void setDepartmentNameEng(Context context, String departmentNameEng) {
        PrefUtil.set(context, "DEPARTMENT_NAME_ENG", departmentNameEng);
    }


    public static String getMajorCode(Context context) {
        return PrefUtil.get(context, "MAJOR_CODE", "");
    }

    public static void setMajorCode(Context context, String majorCode) {
        PrefUtil.set(context, "MAJOR_CODE", majorCode);
    }

    public static String getMajorName(Context context) {
        return PrefUtil.get(context, "MAJOR_NAME", "");
    }

    public static void setMajorName(Context context, String majorName) {
        PrefUtil.set(context, "MAJOR_NAME", majorName);
    }

    public static String getMajorNameEng(Context context) {
        return PrefUtil.get(context, "MAJOR__NAME_ENG", "");
    }

    public static void setMajorNameEng(Context context, String majorNameEng) {
        PrefUtil.set(context, "MAJOR__NAME_ENG", majorNameEng);
    }

    public static String getMinorCode(Context context) {
        return PrefUtil.get(context, "MINOR_CODE", "");
    }

    public static void setMinorCode(Context context, String minorCode) {
        PrefUtil.set(context, "MINOR_CODE", minorCode);
    }

    public static String getMinorName(Context context) {
        return PrefUtil.get(context, "MINOR_NAME", "");
    }

    public static void setMinorName(Context context, String minorName) {
        PrefUtil.set(context, "MINOR_NAME", minorName);
    }

    public static String getGCMRegId(Context context) {
        return PrefUtil.get(context, "GCM_REG_ID", "");
    }

    public static void setGCMRegId(Context context, String gcmId) {
        PrefUtil.set(context, "GCM_REG_ID", gcmId);
    }

    public static String getAppVersion(Context context) {
        return PrefUtil.get(context, "VERSION", "");
    }

    public static void setAppVersion(Context context, String version) {
        PrefUtil.set(context, "VERSION", version);
    }

    public static String getCookie(Context context) {
        return PrefUtil.get(context, "COOKIE", "");
    }

    public static boolean getIsPush(Context context) {
        return PrefUtil.get(context, "IS_PUSH", false);
    }

    public static void setIsPush(Context context, boolean isPush) {
        PrefUtil.set(context, "IS_PUSH", isPush);
    }

    /**
     * Unlike the other profile strings, this one defaults to a non-empty value when nothing has
     * been stored.
     */
    public static String getSinbun(Context context) {
        return PrefUtil.get(context, "SINBUN", "학부생");
    }

    public static void setSinbun(Context context, String sinbun) {
        PrefUtil.set(context, "SINBUN", sinbun);
    }

    /**
     * Records without USER_ID are ignored entirely, so neither preferences nor handlers are
     * touched.
     */
    public static void saveLoginInfo(Context context, Record loginInfo) {
        if (!loginInfo.containsKey("USER_ID")) return;
        // 이전 로그인 정보와 현재 정보가 다를 경우 기존의 바로가기 목록과 모바일 ID 정보를 지워줌
        if(!getUserIdOld(context).equals(loginInfo.get("USER_ID"))) {
            ShortcutConfig.removeAllShortcut(context);
            setMidInfo(context, new Record());
        }

        setAutoLogin(context, loginInfo.safeGet("AUTO_LOGIN").equals("true"));
        setUserId(context, loginInfo.get("USER_ID"));
        // The password is stored in its encrypted form; a missing USER_PW is passed on as whatever
        // safeGet returns.
        setUserPw(context, SecurityUtil.encrypt(loginInfo.safeGet("USER_PW")));

        setLastAccess(context, loginInfo.get("LAST_ACCESS"));

        // The member list is written first so that Member.getItems below reads back the list just
        // received.
        setMembers(context, loginInfo.safeGet("MEMBERS"));
        ArrayList<MemberItem> memberItems = Member.getItems(context);
        MemberItem activeMember = null;
        // The lookup uses the MEMBERID kept from the previous session; when a stored member
        // matches it, that member writes the profile through setLoginInfo and the fields from the
        // login record are skipped.
        if(memberItems.size() > 0 && !LoginInfo.getMemberId(context).equals("")){
            activeMember = Member.searchItemByMemberId(context, LoginInfo.getMemberId(context));
            if(activeMember != null){
                activeMember.setLoginInfo(context);
            }
        }
        // Reached when there is no member list, no saved member id, or no match. MEMBER_ID is
        // preferred, and USER_ID becomes the member id otherwise.
        if(activeMember == null){
            if(loginInfo.containsKey("MEMBER_ID")) setMemberId(context, loginInfo.get("MEMBER_ID"));
            else setMemberId(context, loginInfo.get("USER_ID"));
            setUserName(context, loginInfo.get("USER_NAME"));
            setUserType(context, loginInfo.get("USER_TYPE"));
            setDepartmentName(context, loginInfo.get("DISP_TEXT"));
            setPhoneNum(context, loginInfo.get("PHONE_NO"));
            setPhotoUrl(context, loginInfo.get("PHOTO_URL"));
            setEmail(context, loginInfo.get("EMAIL"));
        }

        // Handlers run after all built-in fields are saved, in registration order, so they can
        // read the freshly stored values.
        if (mLoginInfoHandlerList != null) {
            for (LoginInfoHandler handler : mLoginInfoHandlerList) {
                handler.saveLoginInfo(context, loginInfo);
            }
        }

    }

    /**
     * Only the listed keys are reset. MEMBERID, the member list, USER_TYPE, LAST_ACCESS, MID info
     * and shortcuts keep their values unless a handler clears them.
     */
    public static void doLogout(Context context){
        setUserId(context, GUEST_ID);
        setUserPw(context, "");
        setAutoLogin(context, false);
        setGCMRegId(context, "");

        setUserName(context, "");
        setUserNameEng(context, "");
        setPhoneNum(context, "");
        setEmail(context, "");
        setPhotoUrl(context, "");

        setGradeCode(context, "");
        setGradeName(context, "");

        setGroupCode(context, "");
        setGroupName(context, "");

        setStatusCode(context, "");
        setStatusName(context, "");

        setDepartmentCode(context, "");
        setDepartmentName(context, "");
        setDepartmentNameEng(context, "");

        setMajorCode(context, "");
        setMajorName(context, "");
        setMajorNameEng(context, "");

        setMinorCode(context, "");
        setMinorName(context, "");

        // Handlers are told to clear their own data only after the built-in fields are already
        // reset.
        if (mLoginInfoHandlerList != null) {
            for (LoginInfoHandler handler : mLoginInfoHandlerList) {
                handler.cleanLoginInfo(context);
            }
        }
    }

    public static class Menu {

        public static String getMenuVersion(Context context) {
            return PrefUtil.get(context, "MENU_VERSION", "0");
        }

        public static void setMenuVersion(Context context, String menuVersion) {
            PrefUtil.set(context, "MENU_VERSION", menuVersion);
        }

        public static String getMenuLocale(Context context) {
            return PrefUtil.get(context, "MENU_LOCALE", "ko");
        }

        public static void setMenuLocale(Context context, String menuLocale) {
            PrefUtil.set(context, "MENU_LOCALE", menuLocale);
        }

    }

    /**
     * Order matters because the plain names are substrings of the bracketed and braced forms.
     * Example: if "userId" were replaced first, "[userId]" would become "[GUEST]" and never be
     * encrypted. So the bracketed forms are AES-encrypted first, then the braced forms are
     * Base64-encoded, and the bare names get raw values last.
     */
    public static String renderLoginInfo(Context context, String content) {
        String str = content.replace("[userId]", getLauncherApplication().aesEncrypt(getUserId(context)));
        str = str.replace("[memberId]", getLauncherApplication().aesEncrypt(getMemberId(context)));

        str = str.replace("[memberType]", getLauncherApplication().aesEncrypt(getUserType(context)));
        str = str.replace("[memberTel]", getLauncherApplication().aesEncrypt(getPhoneNum(context)));
        str = str.replace("{userId}", Base64Coder.encodeString(getUserId(context)));
        str = str.replace("{memberId}", Base64Coder.encodeString(getMemberId(context)));

        str = str.replace("{memberType}", Base64Coder.encodeString(getUserType(context)));
        str = str.replace("{memberTel}", Base64Coder.encodeString(getPhoneNum(context)));

        // String.replace swaps every occurrence, so any bare "userId" left in the content is
        // replaced, e.g. "a?id=userId" becomes "a?id=GUEST" while logged out.
        str = str.replace("userId", getUserId(context));
        str = str.replace("memberId", getMemberId(context));
        str = str.replace("memberPwd", getPlainUserPw(context));

        str = str.replace("memberType", getUserType(context));
        str = str.replace("memberTel", getPhoneNum(context));

        // Each handler receives the previous handler's output and may apply further substitutions.
        if (mLoginInfoHandlerList != null) {
            for (LoginInfoHandler handler : mLoginInfoHandlerList) {
                str = handler.renderLoginInfo(context, str);
            }
        }

        return str;
    }


    /*
     * MID 카드 정보 조회
     * */
    public static synchronized Record getMidInfo(Context context) {
        // When nothing is stored the "{}" default parses to an empty record. Stored text that is
        // not a JSON object is logged with its content and null is returned.
        String json = PrefUtil.get(context, "MID_INFO", "{}");
        Record midInfo = null;
        try{
            midInfo = JSONUtil.toRecord(new JSONObject(json));
        }catch(Exception e){
            Log.e(LOG_TAG, "Error: " + e.toString());
            Log.e(LOG_TAG, "JSON: " + json);
        }
        return midInfo;
    }

    /*
     * MID 카드 정보 저장
     *
     *  MID IC카드 정보의 status 값 -> valid | invalid
     * */
    public static void setMidInfo(Context context, Record midInfo) {
        // Stores the card record as JSON; per the comment above, its status field takes valid or
        // invalid, which isValidMID checks.
        PrefUtil.set(context, "MID_INFO", JSONUtil.toJSON(midInfo));
    }

    /*
     * USIM 카드 정보 조회
     * */
    public static synchronized Record getUSIMInfo(Context context) {
        // Unlike getMidInfo, nothing stored yields null rather than an empty record, and a parse
        // failure also yields null.
        String json = PrefUtil.get(context, "USIM_INFO", "");
        if(json.equals("")) return null;
        Record usimInfo = null;
        try{
            usimInfo = JSONUtil.toRecord(new JSONObject(json));
        }catch(Exception e){
            Log.e(LOG_TAG, "Error: " + e.toString());
            Log.e(LOG_TAG, "JSON: " + json);
        }
        return usimInfo;
    }

    /*
     * USIM 카드 정보 저장
     * */
    public static void setUSIMInfo(Context context, Record usimInfo) {
        PrefUtil.set(context, "USIM_INFO", JSONUtil.toJSON(usimInfo));
    }

    /**
     * Both position values default to 0 when never set.
     */
    public static synchronized int getFieldPos(Context context) {
        return PrefUtil.get(context, "FIELD_POS", 0);
    }

    public static void setFieldPos(Context context, int fieldPos) {
        PrefUtil.set(context, "FIELD_POS", fieldPos);
    }

    public static synchronized int getTypePos(Context context) {
        return PrefUtil.get(context, "TYPE_POS", 0);
    }

    public static void setTypePos(Context context, int typePos) {
        PrefUtil.set(context, "TYPE_POS", typePos);
    }

    /**
     * 서비스 아이템 리스트 관리
     */
    public static class Service {
        public static synchronized ArrayList<ServiceItem> getItems(Context context) {
            return getItems(context, false);
        }

        /**
         * The "{}" default is not a JSON array, so with nothing stored the JSONArray constructor
         * throws, the error is logged and an empty list is returned. Every call re-reads and
         * re-parses the preference, so callers get fresh objects each time.
         */
        public static synchronized ArrayList<ServiceItem> getItems(
                Context context, boolean menuOnly) {
            String json = PrefUtil.get(context, "SERVICE_ITEMS", "{}");
            ArrayList<ServiceItem> items = new ArrayList<ServiceItem>();
            try {
                ArrayList<Record> records = JSONUtil.toRecordList(new JSONArray(
                       json));
                for (Record it : records) {
                    ServiceItem item = new ServiceItem(it);
                    // With menuOnly set, only items whose isMenuItem is true are kept, in stored
                    // order.
                    if (menuOnly) {
                        if (item.isMenuItem()) {
                            items.add(item);
                        }
                    } else {
                        items.add(item);
                    }
                }
            }catch(Exception e){
                Log.e(LOG_TAG, "Error: " + e.toString());
                Log.e(LOG_TAG, "JSON: " + json);
            }
            return items;
        }

        public static void setItems(Context context, ArrayList<ServiceItem> items ) {
            PrefUtil.set(context, "SERVICE_ITEMS", JSONUtil.toJSON(items));
        }

        /**
         * Each finder scans the full, unfiltered list and returns the first match in stored order,
         * or null when none matches.
         */
        public static ServiceItem findItemByTag(Context context, String nfcTag) {
            ArrayList<ServiceItem> items = getItems(context);
            for (ServiceItem it : items) {
                if (it.nfcType().equals(nfcTag)) {
                    return it;
                }
            }
            return null;
        }

        public static ServiceItem findItemByCode(Context context, String serviceCode) {
            ArrayList<ServiceItem> items = getItems(context);
            Log.d(LOG_TAG, "findItemByCode - items : " + items);

            for (ServiceItem it : items) {
                if (it.serviceCode().equals(serviceCode)) {
                    return it;
                }
            }
            return null;
        }

        public static ServiceItem findItemByPackageName(Context context, String packageName) {
            ArrayList<ServiceItem> items = getItems(context);
            for (ServiceItem it : items) {
                // Matches on the content URL, so the package name must equal that field exactly.
                if (it.contentUrl().equals(packageName)) {
                    return it;
                }
            }
            return null;
        }


    }

    /**
     * 멤버 아이템 리스트 관리
     */

    public static class Member {
        public static synchronized ArrayList<MemberItem> getItems(Context context) {
            // The "[]" default gives an empty list; a stored value that is not a JSON array is
            // logged and also gives an empty list.
            String json = PrefUtil.get(context, "MEMBER_ITEMS", "[]");
            ArrayList<MemberItem> items = new ArrayList<MemberItem>();
            try {
                ArrayList<Record> records = JSONUtil.toRecordList(new JSONArray(
                        json));
                for (Record it : records) {
                    items.add(new MemberItem(it));
                }
            }catch(Exception e){
                Log.e(LOG_TAG, "Error: " + e.toString());
                Log.e(LOG_TAG, "JSON: " + json);
            }
            return items;
        }

        public static MemberItem searchItemByMemberId(Context context, String memberId){
            // A null id returns null at once; otherwise the first member whose memberId equals it
            // is returned.
            if(memberId == null) return null;
            ArrayList<MemberItem> itemList = getItems(context);
            for(int i = 0; i < itemList.size(); i++) {
                if(itemList.get(i).memberId().equals(memberId)){
                    return itemList.get(i);
                }
            }
            return null;
        }
    }

    /**
     * 단축메뉴 리스트 관리
     */
    public static class ShortcutConfig {

        public static String getServiceCodeAt(Context context, LauncherFragment.Shortcut position) {
            // Each shortcut position gets its own key built from its string form, and the default
            // means no service is assigned.
            return PrefUtil.get(context, "SHORTCUT" + position.toString(), "");
        }

        public static void setServiceCodeAt(Context context, LauncherFragment.Shortcut position,
                                            String serviceCode) {
            PrefUtil.set(context, "SHORTCUT" + position.toString(), serviceCode);
        }

        public static String getColorAt(Context context, LauncherFragment.Shortcut position) {
            // The concatenation uses the position's string form, the same as the service-code key,
            // so codes and colors of one position pair up.
            return PrefUtil.get(context, "SHORTCUT_COLOR" + position, "#FFFFFF");
        }

        public static void setColorAt(Context context, LauncherFragment.Shortcut position, String bgColor) {
            PrefUtil.set(context, "SHORTCUT_COLOR" + position, bgColor);
        }

        public static void setItems(Context context, ArrayList<Record> items) {
            for (Record item : items) {
                // SHORTCUT_ORDER is shifted by one before parsing, e.g. order 0 becomes parse(1).
                // A missing or non-numeric order makes parseInt throw, which stops the loop with
                // earlier items already written.
                LauncherFragment.Shortcut position = LauncherFragment.Shortcut.parse(
                        Integer.parseInt(item.safeGet("SHORTCUT_ORDER"))+1);
                setServiceCodeAt(context, position,
                        item.safeGet("SERVICE_CODE"));
                setColorAt(context, position, item.safeGet("SHORTCUT_COLOR"));
            }
        }

        public static void removeAllShortcut(Context context){
            for(LauncherFragment.Shortcut shortcut : LauncherFragment.Shortcut.values()){
                // Only service codes are blanked; the colors saved by setColorAt stay in place.
                PrefUtil.set(context, "SHORTCUT" + shortcut.toString(), "");
            }
        }

        /**
         * The returned index counts positions in the menu-only service list, not the full list,
         * and -1 means the stored code matches no menu item.
         */
        public static int getServiceIndex(Context context, LauncherFragment.Shortcut shortcut){
            ArrayList<ServiceItem> itemList = Service.getItems(context, true);
            String currentCode = getServiceCodeAt(context, shortcut);
            ServiceItem item;
            for(int i = 0; i < itemList.size(); i++){
                item = itemList.get(i);
                if(item.serviceCode().equals(currentCode)) return i;
            }
            return -1;
        }
    }
}
