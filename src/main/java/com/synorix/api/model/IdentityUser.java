/*
 * Serializable user record whose account fields map to the JSON keys acct_ids and acct_id; the
 * fixed serialVersionUID keeps Java serialization stable.
 */
package com.synorix.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@ToString
@EqualsAndHashCode
public class IdentityUser implements Serializable {

    private static final long serialVersionUID = 787896972838336143L;
    private String id;

    private String email;

    @JsonProperty("acct_ids")
    private String acctIds;
    @JsonProperty("acct_id")
    private String acctId;


}
