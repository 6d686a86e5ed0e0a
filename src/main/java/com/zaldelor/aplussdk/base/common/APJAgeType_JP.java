/*
 * Maps an age in years to one of three bands, each holding display text for the band and its
 * monthly purchase limit. getType tests the first two constants' age values in order, treating
 * each as an exclusive upper bound.
 */
package com.zaldelor.aplussdk.base.common;

public enum APJAgeType_JP {

    Below16(16,"16歳未満","1か月5,000円まで","課金1か月5,000円まで"),
    Below18(18,"16歳以上18歳未満","1か月30,000円まで","課金1か月30,000円まで"),
    Adult(9999,"18歳以上","無制限","課金上限額は無制限");

    private int age;
    private String title;

    private String detail;

    private String description;

    /**
     * Example: 15 gives Below16, 16 or 17 gives Below18, and 18 or more gives Adult. setAge
     * changes the shared constant, so calling it moves these bounds.
     */
    public static APJAgeType_JP getType(int age) {

        if (age < Below16.getAge()) {

            return Below16;

        } else if (age < Below18.getAge()){

            return Below18;

        } else{

            return Adult;
        }
    }

    APJAgeType_JP(int age, String title, String detail, String description) {
        this.age = age;
        this.title = title;
        this.detail = detail;
        this.description = description;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
