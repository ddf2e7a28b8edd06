package com.brivovio.shieldking;

/**
 * A billing response code: 0 is success, anything else a failure.
 */
public class BillingResult
{
    private final int response;

    BillingResult(int response)
    {
        this.response = response;
    }

    public boolean isSuccess()
    {
        return response == 0;
    }

    public boolean isFailure()
    {
        return !isSuccess();
    }
}
