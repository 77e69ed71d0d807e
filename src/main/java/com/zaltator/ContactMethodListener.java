package com.zaltator;

/**
 * Told which of a contact's methods the user chose.
 */
interface ContactMethodListener
{
  void onContactMethodChosen (String method);
}
