package com.solrodor.push.core.modle;

import java.io.Serializable;

/**
 * The "data" object of a push server reply (errno/errmsg/data); the bind reply carries nothing the
 * client reads.
 */
public class BaseModel implements Serializable {
}
