/*
 * Holds one appointment booking as plain public fields that other code fills, and derives display
 * and status values from them. getPartiallyPaid combines the document payment with any linked
 * order. isCancelled and hasReview read state flags. getDateString and getYear work from the date
 * string, and getPaymentState maps the int paymentState to an enum. copy gives a field-by-field
 * duplicate that still shares its lists, review and order objects with the original.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models;

import java.util.List;

import ru.jalnezo.simedpatientcommon.core.constants.PaymentState;
import ru.jalnezo.simedpatientcommon.core.constants.ReceptionRecordType;
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentEntity;
import ru.jalnezo.simedpatientcommon.core.helpers.DateTimeHelper;
import ru.jalnezo.simedpatientcommon.utils.DateUtils;

//запись на прием

public class ReceptionRecord {
    public int medorgId;
    public String medorgName;
    public int branchId;
    public String branchName;
    public String branchAddress;
    public int workerId;
    public String workerName;
    public String workerFIO;
    public int doctorId;
    public String doctorName;
    public int internetRecordType;
    /**
     * isCancelled treats any value above 1 as cancelled; 0 and 1 do not count.
     */
    public int internetRecordState;
    public String date;             //дата записи
    public String time;             //время записи
    /**
     * A null value or "-" means there is no time to show, and getDateString then returns the date
     * alone.
     */
    public String timeString;       //строка времени
    public Integer duration;
    public String conferenceUrl;
    public String conferenceUrlDirect;
    public String conferenceType;
    public boolean paymentStatus;  //оплачено или нет
    public boolean remote;

    public String documentName;
    public Integer documentType;
    public Integer documentNumber;
    public Integer docId;
    public Double documentSum;
    public Double documentSumDiscount;
    /**
     * May be null; getPartiallyPaid then counts it as nothing paid.
     */
    public Double documentPaySum;
    public Boolean hazMedicalData;
    public Integer medicalDataCount;
    public String internetEntryGUID;
    public Integer recRecId;
    public Integer internetEntryId;
    public double sum;
    /**
     * The amount after discount; getPartiallyPaid compares the total paid against it to decide
     * whether payment is partial.
     */
    public double sumDiscount;
    public List<ServiceContextRow> services;
    public Review review;
    public Order order;
    /**
     * When true, isCancelled reports the record as cancelled whatever internetRecordState holds.
     */
    public boolean processOfCancellation;
    public List<ReceptionDocumentEntity> medicalData;
    public boolean isMedicalDataLoading;

    /**
     * Starts at 2 until it is set elsewhere; getPaymentState turns it into a PaymentState through
     * fromInt.
     */
    public int paymentState = 2; //статус оплаты
    public ReceptionRecordType recordType;               //тип записи
    public String workerExternalReviewLink;
    //методы

    //сколько оплачено, если оплата частичная (иначе 0)
    public double getPartiallyPaid()
    {
        // Example: documentPaySum 300 and orderSum 200 give 500. With sumDiscount 1000 the 500 is
        // returned, with sumDiscount 500 or less the result is 0, and a record with nothing paid
        // also yields 0.
        double result=0;
        if(documentPaySum!=null) result+=documentPaySum;
        // An order without an orderSum adds nothing.
        if(order!=null && order.orderSum!=null) result+=order.orderSum;

        if (result  < sumDiscount)
            return result;
        return 0;
    }

    //возвращает дату со временем (при наличии) в виде строки
        public String getDateString() {
            // The date is reformatted first, and the time, when present, is appended after one
            // space, e.g. the reformatted date followed by " 10:30".
            String ds = DateUtils.Companion.reformatDate(date);
            if (!(timeString == null || timeString.equals("-"))) ds += " " + timeString;
            return ds;
        }


    //запись отменена
    public boolean isCancelled() {
        // Either condition alone is enough to count the record as cancelled.
        if (internetRecordState > 1) return true;
        if (processOfCancellation) return true;
        return false;
    }

    //имеется отзыв
    public boolean hasReview() {
        // A Review object without a rating does not count as a review.
        return review != null && review.rating != null;
    }

    //год
    public int getYear()
    {
        // A new helper is built on each call; it parses the date, applies the default time zone
        // and then reads the year.
        DateTimeHelper dth = new DateTimeHelper();
        dth.Parce(date);
        dth.SetDefaultTimeZone();
        return dth.getYear();
    }
    public PaymentState getPaymentState()
    {
        return PaymentState.Companion.fromInt(paymentState);
    }

    public ReceptionRecord copy()
    {
        // This is a shallow copy: services, medicalData, review and order stay shared, so changing
        // them through the copy also changes the original.
        ReceptionRecord r = new ReceptionRecord();
        r.medorgId=medorgId;
        r.medorgName=medorgName;
        r.branchId=branchId;
        r.branchName=branchName;
        r.branchAddress=branchAddress;
        r.workerId=workerId;
        r.workerName=workerName;
        r.workerFIO=workerFIO;
        r.doctorId=doctorId;
        r.doctorName=doctorName;
        r.internetRecordType=internetRecordType;
        r.internetRecordState=internetRecordState;
        r.date=date;
        r.time=time;
        r.timeString=timeString;
        r.duration=duration;
        r.conferenceUrl=conferenceUrl;
        r.conferenceUrlDirect=conferenceUrlDirect;
        r.conferenceType=conferenceType;
        r.paymentStatus=paymentStatus;
        r.remote=remote;
        r.documentName=documentName;
        r.documentType=documentType;
        r.documentNumber=documentNumber;
        r.docId=docId;
        r.documentSum=documentSum;
        r.documentSumDiscount=documentSumDiscount;
        r.documentPaySum=documentPaySum;
        r.hazMedicalData=hazMedicalData;
        r.medicalDataCount=medicalDataCount;
        r.internetEntryGUID=internetEntryGUID;
        r.recRecId=recRecId;
        r.internetEntryId=internetEntryId;
        r.sum=sum;
        r.sumDiscount=sumDiscount;
        r.services=services;
        r.review=review;
        r.order=order;
        r.processOfCancellation=processOfCancellation;
        r.medicalData=medicalData;
        r.isMedicalDataLoading=isMedicalDataLoading;
        r.workerExternalReviewLink = workerExternalReviewLink;
        r.paymentState=paymentState;
        r.recordType=recordType;
        return r;
    }

    @Override
    public String toString() {
        // Leaves out workerFIO, isMedicalDataLoading, paymentState, recordType and
        // workerExternalReviewLink.
        return "ReceptionRecord{" +
                "medorgId=" + medorgId +
                ", medorgName='" + medorgName + '\'' +
                ", branchId=" + branchId +
                ", branchName='" + branchName + '\'' +
                ", branchAddress='" + branchAddress + '\'' +
                ", workerId=" + workerId +
                ", workerName='" + workerName + '\'' +
                ", doctorId=" + doctorId +
                ", doctorName='" + doctorName + '\'' +
                ", internetRecordType=" + internetRecordType +
                ", internetRecordState=" + internetRecordState +
                ", date='" + date + '\'' +
                ", time='" + time + '\'' +
                ", timeString='" + timeString + '\'' +
                ", duration=" + duration +
                ", conferenceUrl='" + conferenceUrl + '\'' +
                ", conferenceUrlDirect='" + conferenceUrlDirect + '\'' +
                ", conferenceType='" + conferenceType + '\'' +
                ", paymentStatus=" + paymentStatus +
                ", remote=" + remote +
                ", documentName='" + documentName + '\'' +
                ", documentType=" + documentType +
                ", documentNumber=" + documentNumber +
                ", docId=" + docId +
                ", documentSum=" + documentSum +
                ", documentSumDiscount=" + documentSumDiscount +
                ", documentPaySum=" + documentPaySum +
                ", hazMedicalData=" + hazMedicalData +
                ", medicalDataCount=" + medicalDataCount +
                ", internetEntryGUID='" + internetEntryGUID + '\'' +
                ", recRecId=" + recRecId +
                ", internetEntryId=" + internetEntryId +
                ", sum=" + sum +
                ", sumDiscount=" + sumDiscount +
                ", services=" + services +
                ", review=" + review +
                ", order=" + order +
                ", processOfCancellation=" + processOfCancellation +
                ", medicalData=" + medicalData +
                '}';
    }
}
