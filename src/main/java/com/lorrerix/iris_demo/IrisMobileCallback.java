/*
 * Empty interface with no methods, so implementing it requires nothing.
 */
package com.lorrerix.iris_demo;

public interface IrisMobileCallback 
{
}
