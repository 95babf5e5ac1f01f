/*
 * Holds the passport log path strings, each a compile-time constant built by appending segments to
 * ROOT or to a shorter path. It also holds tkCodeMap, which pairs paths with negative report
 * codes. Passport paths take codes from -10000 to -11000, and the literal porteOSNonUI paths take
 * codes from -20100 to -21300. Within an area, sub-paths usually step by 10, as PATH_LOGIN_THIRD
 * at -10200 and PATH_LOGIN_THIRD_FORCE_BIND at -10210. Keys must match exactly, so a path absent
 * from the map, such as PATH_LOGIN or PATH_USER_CENTER, has no code.
 */
package com.torvinor.module.passport.platform.os.constant

object PassportOSLogConst {

    /**
     * Prefix of every path constant, and so of every passport key in tkCodeMap; changing it
     * renames all of them.
     */
    const val ROOT = "passport"

    const val PATH_INIT: String = ROOT + "/init"
    const val PATH_INIT_AB: String = ROOT + "/init/abtest"

    const val PATH_LOGIN: String = ROOT + "/login"
    const val PATH_LOGIN_PWD: String = ROOT + "/login/pwd"
    const val PATH_LOGIN_THIRD: String = ROOT + "/login/third"
    const val PATH_LOGIN_THIRD_FORCE_BIND: String = ROOT + "/login/third/forceBind"
    const val PATH_LOGIN_THIRD_AGENT: String = ROOT + "/login/thirdAgent"
    /**
     * Built from PATH_LOGIN_THIRD_AGENT, so it reads "passport/login/thirdAgent/Twitter". Neither
     * this path nor the Discord one has an entry in tkCodeMap.
     */
    const val PATH_LOGIN_THIRD_AGENT_TWITTER: String = PATH_LOGIN_THIRD_AGENT + "/Twitter"
    const val PATH_LOGIN_THIRD_AGENT_DISCORD: String = PATH_LOGIN_THIRD_AGENT + "/Discord"

    const val PATH_LOGIN_GUEST: String = ROOT + "/login/guest"
    const val PATH_LOGIN_VERIFY: String = ROOT + "/login/verify"
    /**
     * Yields "passport/login/verify/auto", which maps to -10400, while the parent
     * PATH_LOGIN_VERIFY has no code.
     */
    const val PATH_LOGIN_VERIFY_AUTO: String = PATH_LOGIN_VERIFY + "/auto"
    const val PATH_LOGIN_VERIFY_SELECT_UI: String = PATH_LOGIN_VERIFY + "/selectUI"
    const val PATH_LOGIN_VERIFY_CHECK_STATE: String = PATH_LOGIN_VERIFY + "/checkState"

    const val PATH_LOGIN_AFTER_REGISTER: String = ROOT + "/login/loginAfterRegister"
    const val PATH_MIGRATE: String = ROOT + "/login/migrate"
    const val PATH_AFTER_LOGIN: String = ROOT + "/login/afterLogin"

    /**
     * PATH_WEB is a prefix of the register and forgot paths but has its own code, -10700.
     */
    const val PATH_WEB: String = ROOT + "/web"
    const val PATH_REGISTER: String = ROOT + "/web/register"
    const val PATH_FORGOT: String = ROOT + "/web/forgot"
    const val PATH_VN_REAL_NAME: String = ROOT + "/web/vnRealName"
    const val PATH_USER_CENTER: String = ROOT + "/web/userCenter"

    const val PATH_LOGIN_AUTH: String = ROOT + "/login/auth"

    // Maps log paths to their report codes
    val tkCodeMap: HashMap<String, Int> = hashMapOf(
        PATH_INIT to -10000,
        PATH_INIT_AB to -10010,

        PATH_LOGIN_PWD to -10100,
        PATH_LOGIN_THIRD to -10200,
        PATH_LOGIN_THIRD_FORCE_BIND to -10210,

        PATH_LOGIN_GUEST to -10300,

        PATH_LOGIN_VERIFY_AUTO to -10400,
        PATH_LOGIN_VERIFY_SELECT_UI to -10410,
        PATH_LOGIN_VERIFY_CHECK_STATE to -10420,
        PATH_LOGIN_AFTER_REGISTER to -10430,

        PATH_MIGRATE to -10500,

        PATH_AFTER_LOGIN to -10600,

        PATH_WEB to -10700,
        PATH_REGISTER to -10800,
        PATH_FORGOT to -10900,
        PATH_LOGIN_THIRD_AGENT to -11000,

        "porteOSNonUI/accountManager/init" to -20100,
        "porteOSNonUI/accountRepository/restore" to -20200,
        "porteOSNonUI/accountRepository/update" to -20210,
        "porteOSNonUI/accountRepository/getSignedInAccount" to -20220,

        "porteOSNonUI/signUp/captcha" to -20400,

        "porteOSNonUI/tokenVerify/LToken" to -20500,
        "porteOSNonUI/tokenVerify/CToken" to -20510,
        "porteOSNonUI/tokenVerify/SToken" to -20520,

        "porteOSNonUI/getCrossTokenUrlBySToken/isValidDestUrlForCrossToken" to -20540,
        "porteOSNonUI/getCrossTokenUrlBySToken/getValidAccountForCrossToken" to -20550,

        "porteOSNonUI/service/null" to -20600,

        "porteOSNonUI/report/dataBase" to -20700,

        "porteOSNonUI/crypto/keySet" to -20800,
        "porteOSNonUI/crypto/encrypt" to -20810,

        "porteOSNonUI/geetest/start" to -20900,
        "porteOSNonUI/geetest/execute/failed" to -20910,

        "porteOSNonUI/web/version" to -21000,

        "porteOSNonUI/json" to -21200,

        "porteOSNonUI/PorteOSInfo/initDeviceFP" to -21300

    )
}
