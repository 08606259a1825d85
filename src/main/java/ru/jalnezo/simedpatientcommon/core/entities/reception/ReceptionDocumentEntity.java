/*
 * Holds one document attached to a reception record: its identifiers, title, file name, hash,
 * local path, status and optional raw bytes. The three constructors differ only in whether
 * documentPath and id are set.
 */
package ru.jalnezo.simedpatientcommon.core.entities.reception;

public class ReceptionDocumentEntity {

    /**
     *  Идентификатор записи
     */

    public int id;
    public String receptionRecordGUID;

    public String documentGUID;

    /**
     * Заголовок
     */
    public String title;

    /**
     * Имя файла
     */
    public String fileName;

    /**
     * Хеш
     */
    public String hash;
    public String documentPath;
    /**
     * Every constructor overwrites this default with its status argument, so passing null leaves
     * the status null.
     */
    public ReceptionDocumentStatus status = ReceptionDocumentStatus.Unknown;
    /**
     * No constructor fills the byte content; it stays null until the caller assigns it.
     */
    public byte[] data;

    public ReceptionDocumentEntity(String receptionRecordGUID,
                                   String documentGUID,
                                   String title,
                                   String fileName,
                                   String hash,
                                   String documentPath,
                                   ReceptionDocumentStatus status) {
        this.receptionRecordGUID = receptionRecordGUID;
        this.documentGUID = documentGUID;
        this.title = title;
        this.fileName = fileName;
        this.hash = hash;
        this.documentPath = documentPath;
        this.status = status;
    }

    /**
     * Leaves documentPath null and id 0.
     */
    public ReceptionDocumentEntity(String receptionRecordGUID,
                                   String documentGUID,
                                   String title,
                                   String fileName,
                                   String hash,
                                   ReceptionDocumentStatus status) {
        this.receptionRecordGUID = receptionRecordGUID;
        this.documentGUID = documentGUID;
        this.title = title;
        this.fileName = fileName;
        this.hash = hash;
        this.status = status;
    }

    /**
     * Delegates to the seven-argument constructor so all field copies stay in one place, then sets
     * id, which the other constructors leave at 0.
     */
    public ReceptionDocumentEntity(int id, String receptionRecordGUID,
                                   String documentGUID,
                                   String title,
                                   String fileName,
                                   String hash,
                                   String documentPath,
                                   ReceptionDocumentStatus status) {
        this(receptionRecordGUID, documentGUID, title, fileName, hash, documentPath, status);
        this.id = id;
    }
}
