package com.zaltator;

/**
 * What a Target's identifier is: a phone number, or the Zaltator id of an associated parent.
 */
enum TargetType
{
    phone,
    zaltator
}
