/*
 * Holds one record's six text values and maps each to the like-named child element of a record
 * element through field access, while Lombok generates the accessors, equals, hashCode and
 * toString.
 */
package com.talvemex.domain;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

@XmlRootElement(name = "record")
@XmlAccessorType(value = XmlAccessType.FIELD)
@Data
public class TestRecord {

    @XmlElement(name = "sheetId")
    private String sheetId;
    @XmlElement(name = "sheetName")
    private String sheetName;
    @XmlElement(name = "docName")
    private String docName;

    @XmlElement(name = "checkDate")
    private String checkDate;

    @XmlElement(name = "detailUrl")
    private String detailUrl;

    @XmlElement(name = "fb1")
    private String fb1;
}
