/*
 * Describes a doctor with an optional list of services, and supports deep copying and value
 * equality.
 */
package ru.jalnezo.simedpatientcommon.core.entities;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class DoctorModel
{
    public int id;
    public String name;
    public boolean recordWithoutTime = false;
    public List<ServiceModel> service;

    public int serviceKind = 0;

    public DoctorModel(){}
    public DoctorModel(String name)
    {
        this.id = 0;
        this.name = name;
    }
    public DoctorModel(int id, String name, boolean recordWithoutTime)
    {
        this.id = id;
        this.name = name;
        this.recordWithoutTime = recordWithoutTime;
    }

    /**
     * Builds a copy whose service list is always a new non-null list of cloned services, empty
     * when the source list is null; serviceKind is not copied and stays 0 on the copy.
     */
    public DoctorModel clone()
    {
        DoctorModel doctorModel = new DoctorModel(id, name, recordWithoutTime);
        doctorModel.service = new ArrayList<>();
        if(service != null)
            for(ServiceModel serviceModel : service)
                doctorModel.service.add(serviceModel.clone());
        return doctorModel;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        DoctorModel that = (DoctorModel) o;
        // hashCode uses only id and name, a subset of these fields, so equal doctors still hash
        // alike.
        return id == that.id && Objects.equals(name, that.name) && recordWithoutTime == that.recordWithoutTime;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(id, name);
    }
}
