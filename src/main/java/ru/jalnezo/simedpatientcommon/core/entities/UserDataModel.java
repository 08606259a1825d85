/*
 * Holds a patient profile with formatting and comparison helpers around it. getBirthdate reads the
 * Birthdate string in two formats, yyyy-MM-dd and dd.MM.yyyy, and feeds getAge and
 * getBirthdateString, while birthdateText converts only the first format. Email confirmation
 * expiry is kept in epoch seconds and checked against the system clock. equals compares names,
 * role, authorization, email data, Inn and a loosely matched birthdate, and ignores among others
 * PatientId and Phone; hashCode uses only the three name parts.
 */
package ru.jalnezo.simedpatientcommon.core.entities;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import ru.jalnezo.simedpatientcommon.utils.DateUtils;

public class UserDataModel
{
    public int PatientId;
    public String Phone;
    public String Name;
    public String Surname;
    public String Patronymic;
    public String Birthdate;
    public String MainPatientCode;
    public String Gender;
    private boolean IsPhoneConfirmed;
    private boolean IsLastSelected;
    public Integer Role;
    public boolean IsAuthorized;
    /**
     * Marked transient, so serializers that honor the modifier skip these three email fields.
     */
    transient public String Email;
    transient public boolean IsEmailConfirmed;
    transient private Long EmailConfirmExpires;
    public String Inn;

    public UserDataModel(int patientId, String phone, String name, String surname, String patronymic, String birthdate, String gender, boolean isPhoneConfirmed, boolean isLastSelected, Integer role, String email, boolean isEmailConfirmed, Long emailConfirmExpires, String inn)
    {
        PatientId = patientId;
        Phone = phone;
        Name = name;
        Surname = surname;
        Patronymic = patronymic;
        Birthdate = birthdate;
        Gender = gender;
        IsPhoneConfirmed = isPhoneConfirmed;
        IsLastSelected = isLastSelected;
        Role = role;
        IsAuthorized = false;
        Email = email;
        IsEmailConfirmed = isEmailConfirmed;
        EmailConfirmExpires = emailConfirmExpires;
        Inn = inn;
    }

    public UserDataModel() {}
    public UserDataModel(String name, String surname)
    {
        this.Name = name;
        this.Surname = surname;
    }

    public UserDataModel clone()
    {
        // The constructor resets IsAuthorized and leaves MainPatientCode null, so both are copied
        // afterwards.
        UserDataModel user = new UserDataModel(PatientId, Phone, Name, Surname, Patronymic, Birthdate, Gender, IsPhoneConfirmed, IsLastSelected, Role, Email, IsEmailConfirmed, EmailConfirmExpires, Inn);
        user.IsAuthorized = IsAuthorized;
        user.MainPatientCode = MainPatientCode;
        return user;
    }

    /**
     * Reformats a yyyy-MM-dd birthdate for display, e.g. "1985-04-23" becomes "23.04.1985"; text
     * the first format cannot parse, such as "23.04.1985", is returned unchanged.
     */
    public String birthdateText() {
        String dateStr = Birthdate;
        SimpleDateFormat curFormater = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        try
        {
            Date d = curFormater.parse(dateStr);
            SimpleDateFormat postFormater = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
            return postFormater.format(d);
        }
        catch (ParseException ex)
        {
            return this.Birthdate;
        }
    }

    /**
     * Tries yyyy-MM-dd first, then dd.MM.yyyy, and returns the current date when neither parses.
     * Parsing stops at the end of the matched pattern, so the first format reads
     * "1985-04-23T00:00:00"; "23.04.1985" fails the first format at the dot and is read by the
     * second.
     */
    public Date getBirthdate() {
        SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        SimpleDateFormat format2 = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
        try {
            return format1.parse(Birthdate);
        } catch (ParseException e) {
            try {
                return format2.parse(Birthdate);
            } catch (ParseException e1) {
                return new Date();
            }
        }
    }

    public int getAge()
    {
        // Because getBirthdate falls back to the current date, an unparseable Birthdate reaches
        // DateUtils as today.
        return DateUtils.Companion.getAge(getBirthdate());
    }

    public boolean isPhoneConfirmed() {
        return IsPhoneConfirmed;
    }

    public void setPhoneConfirmed(boolean phoneConfirmed) {
        IsPhoneConfirmed = phoneConfirmed;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        // наличие полей
        if (!Objects.equals(Name, (((UserDataModel) o).Name)))
            return false;
        if (!Objects.equals(Surname, (((UserDataModel) o).Surname)))
            return false;
        if (!Objects.equals(Patronymic, (((UserDataModel) o).Patronymic)))
            return false;
        if (!Objects.equals(IsAuthorized, (((UserDataModel) o).IsAuthorized)))
            return false;
        if (!Objects.equals(Role, (((UserDataModel) o).Role)))
            return false;
        if (!Objects.equals(Email, (((UserDataModel) o).Email)))
            return false;
        if (!Objects.equals(IsEmailConfirmed, (((UserDataModel) o).IsEmailConfirmed)))
            return false;
        if (!Objects.equals(EmailConfirmExpires, (((UserDataModel) o).EmailConfirmExpires)))
            return false;
        if (!Objects.equals(Inn, (((UserDataModel) o).Inn)))
            return false;

        // значение поля Birthdate
        if (Birthdate == null || ((UserDataModel) o).Birthdate == null)
            return true;

        // Birthdates also match on their date part, the first ten characters, e.g. "1985-04-23"
        // against "1985-04-23T00:00:00". Any birthdate that reaches a substring call must be at
        // least ten characters long, or it throws.
        return Birthdate.equals(((UserDataModel) o).Birthdate)
            || Birthdate.substring(0, 10).equals(((UserDataModel) o).Birthdate)
            || Birthdate.equals(((UserDataModel) o).Birthdate.substring(0, 10))
            || Birthdate.substring(0, 10).equals(((UserDataModel) o).Birthdate.substring(0, 10));
    }

    @Override
    public int hashCode()
    {
        // Hashes only the three name parts, all of which equals also compares, so equal users
        // always share a hash code.
        return Objects.hash(Name, Surname, Patronymic);
    }

    @Override
    public String toString() {
        return Surname + " " + Name + " " + Patronymic;
    }

    public String FIO()
    {
        return Surname + " " + Name + " " + Patronymic;
    }

    public String getSexString()
    {
        // Gender must hold at least one character; a value starting with Cyrillic м in either case
        // gives "муж", anything else "жен".
        if (Character.toLowerCase(Gender.charAt(0)) == 'м')
            return "муж";
        return "жен";
    }

    public String getBirthdateString()
    {
        // Normalises to yyyy-MM-dd, e.g. "23.04.1985" becomes "1985-04-23"; an unparseable
        // birthdate yields today's date.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        return format.format(getBirthdate());
    }

    public boolean isEmailConfirmationExpired() {
        // EmailConfirmExpires must be non-null, since unboxing it for the comparison throws
        // otherwise; an expiry equal to the current second does not yet count as expired.
        return EmailConfirmExpires < (System.currentTimeMillis() / 1000);
    }

    public int getMinutesToEmailConfirmExpiration() {
        long curTime = System.currentTimeMillis() / 1000;
        if (EmailConfirmExpires < curTime) return 0;
        // Rounds the remaining seconds to whole minutes but reports at least 1 while not expired:
        // 150 s left gives 2.5, which rounds to 3; 20 s left rounds to 0 and is raised to 1.
        return (int) Math.max(Math.round((EmailConfirmExpires - curTime) / 60.0), 1);
    }
}
