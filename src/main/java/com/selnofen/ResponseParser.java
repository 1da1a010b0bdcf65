/*
 * Turns a raw JSON reply string into the typed result T.
 */
package com.selnofen;

/**
 *
 * 解析返回数据成对象
 */
public interface ResponseParser<T> {

    public T parse(String jsonText);

}
