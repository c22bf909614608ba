/*
 * An empty abstract base with only a public no-argument constructor.
 */
package com.dalvovel.net.dto;

abstract public class BaseDto {
  public BaseDto() {}
}
