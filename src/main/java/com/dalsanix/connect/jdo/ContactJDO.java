/*
 * Plain mutable holder for one contact's name, number, email and a flag, with a getter and setter
 * per field and no checks or copying.
 */
package com.dalsanix.connect.jdo;

public class ContactJDO {
    String Name;
    String Number;
    String Email;
    /**
     * Boxed Boolean, so it may be null; unboxing the result of getOnAWLink() into a boolean then
     * throws NullPointerException.
     */
    Boolean IsOnAWLink;

    public ContactJDO(String name, String number, String email, Boolean isOnAWLink) {
        Name = name;
        Number = number;
        Email = email;
        IsOnAWLink = isOnAWLink;
    }

    public String getEmail() {
        return Email;
    }

    public String getName() {
        return Name;
    }

    public String getNumber() {
        return Number;
    }

    public Boolean getOnAWLink() {
        return IsOnAWLink;
    }

    public void setEmail(String email) {
        Email = email;
    }

    public void setName(String name) {
        Name = name;
    }

    public void setNumber(String number) {
        Number = number;
    }

    public void setOnAWLink(Boolean onAWLink) {
        IsOnAWLink = onAWLink;
    }
}
