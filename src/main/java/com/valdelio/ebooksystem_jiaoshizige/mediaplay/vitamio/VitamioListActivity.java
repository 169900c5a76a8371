package com.valdelio.ebooksystem_jiaoshizige.mediaplay.vitamio;

import com.valdelio.ebooksystem_jiaoshizige.common.ui.CommonWebPageActivity;

/**
 * The web page screen, under the name the test menu uses.
 */
public class VitamioListActivity extends CommonWebPageActivity {
}
