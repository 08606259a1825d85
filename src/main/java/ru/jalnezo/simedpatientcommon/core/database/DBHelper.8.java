package ru.jalnezo.simedpatientcommon.core.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import java.util.ArrayList;
import java.util.List;
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus;
import ru.jalnezo.simedpatientcommon.core.entities.DMSPolicy;
import ru.jalnezo.simedpatientcommon.core.entities.DoctorModel;
import ru.jalnezo.simedpatientcommon.core.entities.InsuranceOrganization;
import ru.jalnezo.simedpatientcommon.core.entities.InsurancePolicy;
import ru.jalnezo.simedpatientcommon.core.entities.ServiceSearchModel;
import ru.jalnezo.simedpatientcommon.core.entities.TaxCertificate;
import ru.jalnezo.simedpatientcommon.core.entities.TaxationOrderType;
import ru.jalnezo.simedpatientcommon.core.entities.UserEGISZStatus;
import ru.jalnezo.simedpatientcommon.core.entities.WorkerDataModel;
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentEntity;
import ru.jalnezo.simedpatientcommon.core.models.SignDocumentType;

public class DBHelper extends SQLiteOpenHelper {

	/**
	 * Сохранение полиса ДМС
	 */
	public synchronized long addDMSPolicy(InsurancePolicy patientDMSPolicy) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("id", patientDMSPolicy.getId());
		cv.put("patient_id", patientDMSPolicy.getUserId());
		cv.put("company_id", patientDMSPolicy.getCompany().getId());
		cv.put("number", patientDMSPolicy.getNumber());
		cv.put("date_start", patientDMSPolicy.getDateStart());
		cv.put("date_end", patientDMSPolicy.getDateEnd());
		cv.put("action_id", patientDMSPolicy.getActionGuid());
		cv.put("status", patientDMSPolicy.getStatus().getStatus());
		cv.put("error", patientDMSPolicy.getError());
		// Returns the new row id, or -1 if the insert failed.
		return db.insert("DMS_POLICY", null, cv);
	}


	/**
	 * The row holding this server id is deleted first, so the row found by action_id can take that
	 * id without leaving two rows with the same id. With an id of 0 or less, nothing is deleted
	 * and the id column is set to that value.
	 */
	public synchronized boolean updateDMSPolicy(String actionId, DMSPolicy dmsPolicy) {
		SQLiteDatabase db = this.getWritableDatabase();
		if (dmsPolicy.getId() > 0)
			db.delete("DMS_POLICY", "id=?", new String[]{String.valueOf(dmsPolicy.getId())});
		ContentValues cv = new ContentValues();
		cv.put("id", dmsPolicy.getId());
		cv.put("company_id", dmsPolicy.getInsuranceOrganization().getId());
		cv.put("number", dmsPolicy.getNumber());
		cv.put("date_start", dmsPolicy.getBeginDate());
		cv.put("date_end", dmsPolicy.getEndDate());
		// True only when exactly one row carries this action_id.
		return db.update("DMS_POLICY", cv, "action_id=?", new String[]{actionId}) == 1;
	}

	public synchronized boolean deleteDMSPolicy(String actionId) {
		SQLiteDatabase db = this.getWritableDatabase();
		return db.delete("DMS_POLICY", "action_id=?", new String[]{actionId}) == 1;
	}


	public synchronized boolean setDMSPolicyStatus(String actionId,
												   ActionStatus status,
												   String error,
												   Integer id) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("status", status.getStatus());
		cv.put("error", error);
		// A null id is written as NULL and clears the stored id.
		cv.put("id", id);
		return db.update("DMS_POLICY", cv, "action_id=?", new String[]{actionId}) == 1;
	}

	/**
	 * Получение всех DMS полисов пользователя
	 */
	public synchronized List<InsurancePolicy> getDMSPolicies(int userId) {
		SQLiteDatabase db = this.getReadableDatabase();
		//language=SQLite
		String sql = "SELECT " +
				"DMS_POLICY.id, DMS_POLICY.action_id, DMS_POLICY.patient_id, DMS_POLICY.company_id, DMS_ORGANIZATION.name, " +
				"DMS_POLICY.number, DMS_POLICY.date_start, DMS_POLICY.date_end, DMS_POLICY.status, DMS_POLICY.error " +
				"FROM DMS_POLICY " +
				"LEFT JOIN DMS_ORGANIZATION ON DMS_POLICY.company_id = DMS_ORGANIZATION.id " +
				"WHERE DMS_POLICY.patient_id=?";
		Cursor c = db.rawQuery(sql, new String[]{String.valueOf(userId)});
		List<InsurancePolicy> res = new ArrayList<>();
		while (c.moveToNext()) {
			InsuranceOrganization company;
			// A NULL company_id reads as 0 here, so it takes the placeholder branch.
			int companyId = c.getInt(3);
			String companyName = c.getString(4);
			// The LEFT JOIN gives a null name when no organization matches company_id. Such
			// policies, and any with company id 0, get a placeholder organization with id 0
			// instead of a null company.
			if (companyId > 0 && companyName != null)
				company = new InsuranceOrganization(companyId,
						companyName,
						null,
						null);
			else
				company = new InsuranceOrganization(0, "Ошибка", null, null);
			res.add(new InsurancePolicy(c.getInt(0),
					c.getString(1),
					c.getInt(2),
					company,
					c.getString(5),
					c.getString(6),
					c.getString(7),
					ActionStatus.getActionStatus(c.getInt(8)),
					c.getString(9)));
		}
		c.close();
		return res;
	}

	/**
	 * Сохранение справки из заявки на справку
	 */
	public synchronized boolean addTaxation(TaxCertificate certificate) {
		SQLiteDatabase db = this.getWritableDatabase();
		// A missing order type is stored as NULL rather than a type value.
		Integer orderType = certificate.getOrderType() == null ? null : certificate.getOrderType().getType();
		ContentValues cv = new ContentValues();
		cv.put("action_id", certificate.getGuid());
		cv.put("patient_id", certificate.getUserId());
		cv.put("year", certificate.getYear());
		cv.put("order_type", orderType);
		cv.put("status", certificate.getStatus().getStatus());
		cv.put("error", certificate.getError());
		cv.put("payer_fio", certificate.getPayerFIO());
		cv.put("payer_birthdate", certificate.getPayerBirthdate());
		cv.put("sum", certificate.getSum());
		cv.put("timestamp", certificate.getTimestamp());
		// insert returns -1 on failure, so any row id of zero or more counts as saved.
		return db.insert("PATIENT_TAXATION", null, cv) >= 0;
	}

	/**
	 * Обновление статуса запроса на справку
	 */
	public synchronized boolean setTaxationStatus(String guid, ActionStatus status, String error) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("status", status.getStatus());
		cv.put("error", error);
		return db.update("PATIENT_TAXATION", cv, "action_id=?", new String[]{guid}) == 1;
	}

	/**
	 * Обновление данных о плательщике и сумме на запросе на справку
	 */
	public synchronized boolean updateTaxationSum(String guid, String payerFIO, float sum) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("payer_fio", payerFIO);
		cv.put("sum", sum);
		return db.update("PATIENT_TAXATION", cv, "action_id=?", new String[]{guid}) == 1;
	}

	/**
	 * Удаление заявки на справку
	 */
	public synchronized boolean removeTaxation(String guid) {
		SQLiteDatabase db = this.getWritableDatabase();
		return db.delete("PATIENT_TAXATION", "action_id=?", new String[]{guid}) == 1;
	}

	/**
	 * Проверка на наличие заявок на справки
	 */
	public synchronized boolean hasTaxationRequests() {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.query("PATIENT_TAXATION",
				new String[]{"COUNT(action_id)"},
				null, null, null, null, null);
		// COUNT always yields one row; the moveToNext check only guards the read. True means at
		// least one request exists for any patient.
		boolean res = cursor.moveToNext();
		if (res)
			res = cursor.getInt(0) > 0;
		cursor.close();
		return res;
	}

	/**
	 * Проверка на наличие АКТИВНОЙ заявки на справку
	 * (уже отправлена, но не выполнена и без ошибок)
	 */
	public synchronized boolean hasActiveTaxationRequest(int userId,
														 int year,
														 String payerFIO,
														 String payerBirthdate) {
		SQLiteDatabase db = this.getReadableDatabase();
		//language=SQLite
		String selection = "patient_id=? AND year=? AND payer_fio=? AND payer_birthdate=? AND status=?";
		String[] args = new String[]{ String.valueOf(userId),
									  String.valueOf(year),
									  payerFIO,
									  payerBirthdate,
									  String.valueOf(ActionStatus.Sent.getStatus()) };
		Cursor cursor = db.query("PATIENT_TAXATION",
				new String[]{ "action_id" },
				selection, args, null, null, null);
		// Only existence matters. A request counts only while its status is Sent, so failed or
		// completed requests with the same payer and year do not block a new one.
		boolean res = cursor.moveToNext();
		cursor.close();
		return res;
	}

	/**
	 * Получение заявок на справки для пользователя
	 */
	public synchronized List<TaxCertificate> getTaxationForUser(int userId) {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.query("PATIENT_TAXATION",
				new String[]{ "_id", "action_id", "year", "sum", "order_type", "status",
							  "error", "payer_fio", "payer_birthdate", "timestamp" },
				"patient_id=?", new String[]{ String.valueOf(userId) }, null, null, null);
		List<TaxCertificate> res = new ArrayList<>();
		while (cursor.moveToNext()) {
			res.add(new TaxCertificate(cursor.getInt(0),
									  cursor.getString(1),
									  userId,
									  cursor.getInt(2),
									  cursor.getFloat(3),
									  TaxationOrderType.Companion.fromInt(cursor.getInt(4)),
									  ActionStatus.Companion.getActionStatus(cursor.getInt(5)),
									  cursor.getString(6),
									  cursor.getString(7),
									  cursor.getString(8),
									  cursor.getLong(9),
									  null));
		}
		cursor.close();
		ReceptionRecordDocumentsDBHelper receptionRecordDocumentsDBHelper = new ReceptionRecordDocumentsDBHelper(this);
		// Each certificate is replaced by a clone carrying the first document stored under its
		// guid. Any further documents for that guid are ignored, and certificates without
		// documents are kept as read.
		for (int i = 0; i < res.size(); i++) {
			TaxCertificate taxCertificate = res.get(i);
			List<ReceptionDocumentEntity> certificatesEntity = 
					receptionRecordDocumentsDBHelper.readAllDocumentsAtReceptionRecordGUID(taxCertificate.getGuid());
			if (!certificatesEntity.isEmpty())
				res.set(i, taxCertificate.clone(certificatesEntity.get(0)));
		}
		return res;
	}

	/**
	 * Получение лет запросов на справки для пользователя
	 */
	public synchronized List<Integer> getTaxationYearsForUser(int userId) {
		SQLiteDatabase db = this.getReadableDatabase();
		// Distinct plus grouping gives one entry per year. No order is requested, so the list
		// order is whatever SQLite returns.
		Cursor cursor = db.query(true, "PATIENT_TAXATION",
				new String[]{"year"},
				"patient_id=?", new String[]{String.valueOf(userId)},
				"year", null, null, null);
		List<Integer> res = new ArrayList<>();
		while (cursor.moveToNext())
			res.add(cursor.getInt(0));
		cursor.close();
		return res;
	}


	/**
	 * Получение штрих-кода с заявки на справку
	 */
	public synchronized String getTaxationUserBarcode(String guid) {

		//language=SQLite
		String sql = "SELECT CLINIC_PATIENT.barcode FROM PATIENT_TAXATION " +
					 "LEFT JOIN CLINIC_PATIENT ON PATIENT_TAXATION.patient_id = CLINIC_PATIENT.patient_id " +
					 "WHERE PATIENT_TAXATION.action_id=?";
		SQLiteDatabase db = this.getReadableDatabase();
		// Because of the LEFT JOIN, the barcode is null when the patient has no clinic record.
		// Only the first row is read if there are several.
		Cursor cursor = db.rawQuery(sql, new String[]{ guid });
		String barcode = null;
		if (cursor.moveToNext()) {
			barcode = cursor.getString(0);
		}
		cursor.close();
		return barcode;
	}

	public synchronized List<WorkerDataModel> searchWorkers(String request) {
		SQLiteDatabase db = this.getReadableDatabase();
		// Rows are grouped per worker, and group_concat joins all matching doctor names with a
		// newline, which is split again below. Each term is a prefix match, so "Ив" matches
		// "Иванов", and % or _ typed by the user act as wildcards. Results are ordered by surname.
		Cursor cursor = db.query("WORKER JOIN WORKER_DOCTOR ON WORKER.remote_id = WORKER_DOCTOR.worker_id JOIN DOCTOR ON WORKER_DOCTOR.doctor_id = DOCTOR._id",
								new String[] { "WORKER._id", "WORKER.remote_id", "WORKER.name", "WORKER.surname", "WORKER.patronimic", "WORKER.photo", "group_concat(DOCTOR.name, \"\n\")" },
								"WORKER.name LIKE ? OR WORKER.surname LIKE ? OR WORKER.patronimic LIKE ? OR DOCTOR.name LIKE ?",
								new String[] { request + "%", request + "%", request + "%", request + "%" },
								 "WORKER._id", null, "WORKER.surname", null);

		List<WorkerDataModel> res = new ArrayList<>();
		while (cursor.moveToNext()) {
			WorkerDataModel worker = new WorkerDataModel();
			worker.id = cursor.getInt(0);
			worker.workerId = cursor.getInt(1);
			worker.name = cursor.getString(2);
			worker.surname = cursor.getString(3);
			worker.patronimic = cursor.getString(4);
			worker.photo = cursor.getString(5);
			worker.doctors = new ArrayList<>();
			String doctors = cursor.getString(6);
			for (String doctorName: doctors.split("\n")) {
				// Blank pieces are skipped so that empty doctor names do not become list entries.
				if (!doctorName.isBlank()) {
					worker.doctors.add(new DoctorModel(doctorName));
				}
			}
			res.add(worker);
		}
		cursor.close();
		return res;
	}

	public synchronized List<DoctorModel> searchDoctors(String request) {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.query("DOCTOR",
								new String[] { "_id", "name", "record_without_time" },
								"name LIKE ?",
								new String[] { request + "%" },
								 null, null, null, null);

		List<DoctorModel> res = new ArrayList<>();
		while (cursor.moveToNext()) {
			res.add(
				new DoctorModel(cursor.getInt(0), cursor.getString(1), cursor.getInt(2) > 0)
			);
		}
		cursor.close();
		return res;
	}

	public synchronized List<ServiceSearchModel> searchServices(String request) {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.query("SERVICE INNER JOIN DOCTOR ON SERVICE.doct_id = DOCTOR._id",
								 new String[] { "DOCTOR._id", "DOCTOR.name", "SERVICE._ID", "SERVICE.name" },
								 "SERVICE.name LIKE ?",
								 new String[] { "%" + request + "%" },
								 null, null, null, null );

		List<ServiceSearchModel> res = new ArrayList<>();
		while (cursor.moveToNext()) {
			res.add(
					new ServiceSearchModel(
							cursor.getInt(0),
							cursor.getString(1),
							cursor.getInt(2),
							cursor.getString(3)
					)
			);
		}
		cursor.close();
		return res;
	}

	/**
	 * Установка email пользователю
	 */
	public synchronized boolean setUserEmail(int userId,
											 String email,
											 boolean isConfirmed,
											 Long expires) {
		ContentValues cv = new ContentValues();
		cv.put("email", email);
		cv.put("email_confirmed", isConfirmed ? 1 : 0);
		// When expires is null the column is not touched, so a previously stored expiry stays.
		if (expires != null)
			cv.put("email_confirm_expires", expires);
		return updatePatient(userId, cv);
	}

	/**
	 * Установка пользователю признака подтверждения email
	 */
	public synchronized boolean setUserEmailConfirmed(int userId, boolean isConfirmed) {
		ContentValues cv = new ContentValues();
		cv.put("email_confirmed", isConfirmed ? 1 : 0);
		return updatePatient(userId, cv);
	}

	private boolean updatePatient(int userId, ContentValues cv) {
		SQLiteDatabase db = this.getWritableDatabase();
		// True only when exactly one patient row was changed; an unknown userId gives false.
		return db.update("PATIENT", cv, "_id=?", new String[]{ String.valueOf(userId) }) == 1;
	}

	/**
	 * Получение email пользователя по штрих-коду
	 */
	public synchronized String getUserEmailByBarcode(String barcode) {
		SQLiteDatabase db = this.getWritableDatabase();
		//language=SQLite
		String sql = "SELECT email FROM PATIENT " +
					 "INNER JOIN CLINIC_PATIENT ON PATIENT._id = CLINIC_PATIENT.patient_id " +
					 "WHERE barcode=?;";
		Cursor c = db.rawQuery(sql, new String[]{ barcode });
		String email = null;
		// If several clinic records share the barcode, only the first row's email is returned.
		if (c.moveToNext()) {
			email = c.getString(0);
		}
		c.close();
		return email;
	}

	/**
	 * Добавление заявки на ЕГИСЗ согласие
	 */
	public synchronized boolean addUserEGISZContract(int userId,
													 String guid,
													 String error,
													 SignDocumentType type) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("patient_id", userId);
		cv.put("guid", guid);
		// A null guid means the request never reached the server, so the row is stored as Error
		// rather than Sent.
		cv.put("status", (guid == null ? ActionStatus.Error : ActionStatus.Sent).getStatus());
		cv.put("error", error);
		cv.put("type", type.ordinal());

		// Delete and insert run in one transaction, so a patient keeps at most one consent row. If
		// the insert fails, the transaction is not marked successful and the earlier row is
		// restored.
		db.beginTransaction();
		db.delete("PATIENT_EGISZ_STATUS", "patient_id=?", new String[]{ String.valueOf(userId) });
		long newRowId = db.insert("PATIENT_EGISZ_STATUS", null, cv);
		if (newRowId != -1)
			db.setTransactionSuccessful();
		db.endTransaction();
		return newRowId != -1;
	}

	/**
	 * Установка статуса заявки на ЕГИСЗ согласие
	 */
	public synchronized boolean setUserEGISZContractStatus(
			int userId, ActionStatus status, String resolution, SignDocumentType signDocumentType) {

		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("status", status.getStatus());
		cv.put("error", resolution);
		// With a null type the stored type is left as it was; only status and error change.
		if (signDocumentType != null) {
			cv.put("type", signDocumentType.ordinal());
		}
		return db.update(
				"PATIENT_EGISZ_STATUS", cv, "patient_id=?", new String[]{ String.valueOf(userId) }
		) == 1;
	}

	/**
	 * Получение статуса заявки на ЕГИСЗ согласие для пользователя
	 */
	public synchronized UserEGISZStatus getUserEGISZContractStatus(int userId) {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.query("PATIENT_EGISZ_STATUS",
				new String[]{ "status", "error", "guid", "type" },
				"patient_id=?", new String[]{ String.valueOf(userId) }, null, null, null);
		UserEGISZStatus res = null;
		if (cursor.moveToNext()) {
			res = new UserEGISZStatus(ActionStatus.getActionStatus(cursor.getInt(0)),
									  cursor.getString(1),
									  cursor.getString(2),
									  SignDocumentType.getEntries().get(cursor.getInt(3)));
		}
		cursor.close();
		return res;
	}

	public boolean setUserInn(int userId, String inn) {
		ContentValues cv = new ContentValues();
		cv.put("inn", inn);
		return updatePatient(userId, cv);
	}
	
} // class DBHelper
