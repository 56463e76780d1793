/*
 * Test entity for table Fruit with an id, name, price and stock. isPrimaryKey names id as the key
 * column, and the second constructor takes the price as a decimal string.
 */
package fd.commons.jdbc;

import java.math.BigDecimal;

import fd.commons.TableEntity;

/** Entity of table Fruit; id is its primary key. */
public class Fruit extends TableEntity {
    private Integer id;
    private String name;
    private BigDecimal price;
    private Long stock;

    public Fruit() {
    }

    public Fruit(Integer id, String name, String price, Long stock) {
        this.id = id;
        this.name = name;
        // A null price stays null, and "3.50" keeps scale 2.
        this.price = price == null ? null : new BigDecimal(price);
        this.stock = stock;
    }

    public boolean isPrimaryKey(String name) {
        // The match is case-sensitive, so "ID" is not a key.
        return "id".equals(name);
    }

    public Integer getId() { return id; }
    public void setId(Integer id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public BigDecimal getPrice() { return price; }
    public void setPrice(BigDecimal price) { this.price = price; }
    public Long getStock() { return stock; }
    public void setStock(Long stock) { this.stock = stock; }
}
