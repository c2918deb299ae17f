/*
 * Plain bean with an int age, a String name, getters, setters and a no-argument constructor.
 */
package am.doit.dohome.strip.ForTest;

/**
 * Sample bean for TestManager's fastjson round trips.
 */
public class Person {
    private int age;
    private String name;

    /**
     * The empty constructor lets reflection-based JSON parsing build an instance and then fill it
     * through the setters.
     */
    public Person() {
    }

    public Person(int age, String name) {
        this.age = age;
        this.name = name;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
