/*
 * Inherits all of WXEntryActivity's behaviour unchanged, adding no members of its own.
 */
package com.belsator.ydb.wxapi;

public class WXPayEntryActivity extends WXEntryActivity {

}
