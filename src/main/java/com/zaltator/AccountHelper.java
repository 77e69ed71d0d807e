package com.zaltator;

/**
 * A plain lock object: ZaltatorAccount and Communicator each keep one instance and call nothing
 * on it.
 */
class AccountHelper
{
}
