/*
 * Package-private enum with only two constants, CARD_LOST and READ_OK.
 */
package cn.com.ralvivan.sdkdefault.mediator.nfc;

enum CardState {
    CARD_LOST, READ_OK
}
