/*
 * Holds the codes and Bundle keys of Google Play's old Market Billing service. The enums turn the
 * service's integer codes into constants by position, so the order of their constants must match
 * the service's values. The strings are the bind action, request and response keys, and the
 * response broadcast with its extras, which BillingService uses.
 */
package com.ralvanex.acountry;

/**
 * Codes of Google Play's old Market Billing service.
 */
public class Consts
{
	/**
	 * The service's response codes, in the order of their values.
	 */
	public enum ResponseCode
	{
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_SERVICE_UNAVAILABLE,
		RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE,
		RESULT_DEVELOPER_ERROR,
		RESULT_ERROR;

		/**
		 * An unknown value is RESULT_ERROR.
		 */
		public static ResponseCode valueOf(int index)
		{
			// An index is the constant's ordinal. For example, 3 gives RESULT_BILLING_UNAVAILABLE,
			// while -1 or 7 fall outside the seven constants and give RESULT_ERROR.
			ResponseCode[] values = ResponseCode.values();
			if (index < 0 || index >= values.length)
				return RESULT_ERROR;
			return values[index];
		}
	}

	/**
	 * The states of a purchase, in the order of their values.
	 */
	public enum PurchaseState
	{
		PURCHASED,
		CANCELED,
		REFUNDED;

		/**
		 * This maps an index the same way, but an unknown index becomes CANCELED. For example, 2
		 * gives REFUNDED and 5 gives CANCELED.
		 */
		public static PurchaseState valueOf(int index)
		{
			PurchaseState[] values = PurchaseState.values();
			if (index < 0 || index >= values.length)
				return CANCELED;
			return values[index];
		}
	}

	public static final String MARKET_BILLING_SERVICE_ACTION = "com.android.vending.billing.MarketBillingService.BIND";
	/**
	 * This is the broadcast action BillingService registers for; INAPP_REQUEST_ID and
	 * INAPP_RESPONSE_CODE name its extras.
	 */
	public static final String ACTION_RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";
	public static final String BILLING_REQUEST_METHOD = "BILLING_REQUEST";
	public static final String BILLING_REQUEST_API_VERSION = "API_VERSION";
	public static final String BILLING_REQUEST_PACKAGE_NAME = "PACKAGE_NAME";
	public static final String BILLING_REQUEST_ITEM_ID = "ITEM_ID";
	public static final String BILLING_REQUEST_DEVELOPER_PAYLOAD = "DEVELOPER_PAYLOAD";
	public static final String BILLING_RESPONSE_RESPONSE_CODE = "RESPONSE_CODE";
	public static final String BILLING_RESPONSE_PURCHASE_INTENT = "PURCHASE_INTENT";
	public static final String BILLING_RESPONSE_REQUEST_ID = "REQUEST_ID";
	public static final String INAPP_REQUEST_ID = "request_id";
	public static final String INAPP_RESPONSE_CODE = "response_code";
}
